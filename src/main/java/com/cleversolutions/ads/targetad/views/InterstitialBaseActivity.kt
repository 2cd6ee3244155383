/*
 * Runs a full-screen interstitial ad that takes its content from the shared static handler, hands
 * itself to that handler once the layout is built, and reports open, click and close events back
 * to it. After createView, a one-second repeating job counts secondsLeft down; back presses and
 * the close button do nothing until the count drops below zero. The bottom info panel is shown on
 * demand and hidden again after five seconds, but only outside portrait orientation. The disposed
 * flag stops late callbacks once destroy has run, and staticMode turns off the timed panel hiding.
 */
package com.cleversolutions.ads.targetad.views

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.MainThread

import com.cleversolutions.ads.targetad.CacheObject
import com.cleversolutions.ads.targetad.ContentViewHandler
import com.cleversolutions.ads.targetad.R
import com.cleversolutions.ads.targetad.TargetAdException
import com.cleversolutions.ads.targetad.TargetAdLogReceiver
import com.cleversolutions.ads.targetad.TargetAdManager
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.CallJob
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.logException

abstract class InterstitialBaseActivity : Activity(), View.OnClickListener {

    companion object {
        /**
         * Shared by every instance and read in onCreate, onViewClosed and onClick; if it is null
         * when the activity is created, the activity destroys itself at once.
         */
        var content: ContentViewHandler? = null
    }

    /**
     * Set only by destroy; once true, the close, progress, icon and panel methods return without
     * doing anything.
     */
    protected var disposed = false
    /**
     * When true, the bottom panel is never scheduled to hide and is never hidden.
     */
    protected var staticMode = false
    protected var muted = false
    protected var muteBtn: ImageButton? = null
    protected var progressBar: ProgressBar? = null
    /**
     * Countdown for the close button; it goes to -1 before closing is allowed, and createView
     * overwrites it.
     */
    protected var secondsLeft = 5
    protected var closeBtn: Button? = null
    protected var bottomPanelView: LinearLayout? = null

    /**
     * Repeating one-second ticker started in createViewInternal; it is cancelled on error, when
     * disposed, or in onDestroy.
     */
    private var mainProgressLoop: CallJob? = null
    private var bottomPanelDelay: CallJob? = null

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            // Android requires title features to be requested before setContentView, so this has
            // to stay above it.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window.decorView.setBackgroundColor(Color.BLACK)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } catch (t: Throwable) {
            t.logException(TargetAdManager.logTag, "Invalid window settings")
        }
        setContentView(R.layout.activity_interstitial_ad)
        muteBtn = findViewById(R.id.MuteBtn)
        closeBtn = findViewById(R.id.CloseBtn)
        bottomPanelView = findViewById(R.id.BottomPanel)
        progressBar = findViewById(R.id.ProgressBar)

        try {
            // The close area goes through onBackPressed, so it obeys the same countdown gate as
            // the system back button.
            findViewById<View>(R.id.CloseBtnClick)?.setOnClickListener { onBackPressed() }
            bottomPanelView?.setOnClickListener(this)
            findViewById<View>(R.id.MuteBtnClick)?.setOnClickListener { setMute(!muted) }
            progressBar?.max = 100
        } catch (t: Throwable) {
            t.logException(TargetAdManager.logTag, "Invalid buttons")
        }

        val handler = content
        if (handler != null) {
            try {
                handler.cachedApp?.kit?.title?.let { title ->
                    findViewById<TextView>(R.id.AppNameView)?.text = Html.fromHtml(title).toString()
                }
            } catch (t: Throwable) {
                t.logException(TargetAdManager.logTag, "Invalid AppNameView")
            }
            try {
                // The handler is expected to build the ad content here; if it throws, the activity
                // falls back to static mode and closes.
                handler.onViewCreated(this)
            } catch (t: Throwable) {
                t.logException(TargetAdManager.logTag, "Invalid view")
                // Set before onViewClosed so no panel-hide delay gets scheduled on a view that is
                // failing.
                staticMode = true
                onViewClosed()
            }
        } else {
            Debug.logError(TargetAdManager.logTag, "InterstitialActivity create failed content handler is null")
            destroy()
        }
    }

    override fun onBackPressed() {
        // Trace with delaySeconds 5: ticks show 5,4,3,2,1 and leave 0, the sixth tick shows "X"
        // and leaves -1, and only then does back close the ad.
        if (secondsLeft < 0 && !disposed) onViewClosed()
    }

    override fun onDestroy() {
        Debug.log(TargetAdManager.logTag, "Activity On Destroy")
        mainProgressLoop?.cancel()
        // Prevents the panel-hide job from being scheduled again while the activity is being torn
        // down.
        staticMode = true
        onViewClosed()
        super.onDestroy()
    }

    @MainThread
    @Throws(TargetAdException::class)
    open fun createView(content: ContentViewHandler, cache: CacheObject?, delaySeconds: Int, muted: Boolean) {
        this.secondsLeft = delaySeconds
        setMute(muted)
        updateTimer()
        // Posted so that onOpenedView and the ticker start after the current call has finished,
        // not inside it.
        CallHandler.post { createViewInternal(content) }
    }

    private fun createViewInternal(content: ContentViewHandler) {
        content.onOpenedView()
        mainProgressLoop = CallHandler.mainRepeating(1000) {
            try {
                updateProgress()
            } catch (t: Throwable) {
                t.logException(TargetAdManager.logTag)
                onViewClosed()
                mainProgressLoop?.cancel()
            }
            // Checked after every tick, so a destroy from anywhere stops the loop within one
            // second.
            if (disposed) mainProgressLoop?.cancel()
        }
    }

    fun onIconLoaded(iconCache: CacheObject?, logger: TargetAdLogReceiver) {
        if (disposed) return

        // An icon that is missing or not ready is skipped quietly, but the panel is still shown
        // below.
        if (iconCache != null && iconCache.isReady()) {
            val icon = iconCache.getContent(logger) as? Bitmap
            if (icon == null) {
                logger.ownLog("Banner Icon load failed at path: ${iconCache.getPathOrNull()}")
            } else CallHandler.main {
                findViewById<ImageView>(R.id.AppIconView)?.setImageBitmap(icon)
            }
        }
        showInfoGroup()
    }

    open fun onViewClosed() {
        if (disposed) return

        val handler = content
        // Closing is left to the handler; only when there is no handler does the activity finish
        // itself.
        if (handler != null) handler.onClosedView()
        else {
            Debug.logError(TargetAdManager.logTag, "Interstitial activity close received but content handler is NULL.")
            destroy()
        }
    }

    @MainThread
    open fun setMute(mute: Boolean) {
        muted = mute
        if (mute) muteBtn?.setImageResource(R.drawable.btn_mute_off)
        else muteBtn?.setImageResource(R.drawable.btn_mute_on)
    }

    @MainThread
    override fun onClick(v: View?) {
        val handler = content
        if (handler != null) handler.onClickedView()
        else Debug.logError(TargetAdManager.logTag, "Interstitial activity Click received but content handler is NULL.")
    }

    @MainThread
    protected fun updateTimer() {
        // At 0 or below the label switches to "X", which signals that the ad can now be closed.
        if (secondsLeft < 1) closeBtn?.text = "X"
        else closeBtn?.text = secondsLeft.toString()
    }

    @MainThread
    open fun updateProgress() {
        if (disposed) return
        // Stops once it reaches -1, so the timer is updated only while there is time left to count
        // down.
        if (secondsLeft >= 0) {
            updateTimer()
            secondsLeft--
        }
    }

    @MainThread
    override fun destroy() {
        if (disposed) return
        // Set before finish is posted, so repeated calls and late callbacks return early.
        disposed = true
        CallHandler.main { finish() }
    }

    protected fun hideInfoGroup() {
        if (disposed || staticMode) return
        // In portrait the panel stays visible; the hide only takes effect in other orientations.
        if (resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
            bottomPanelDelay?.cancel()
            bottomPanelView?.let { view -> CallHandler.main { view.visibility = View.GONE } }
        }
    }

    protected fun showInfoGroup() {
        bottomPanelDelay?.cancel()
        bottomPanelView?.let { view ->
            CallHandler.main {
                view.visibility = View.VISIBLE
            }
            // Each show restarts the five-second timer, so a tap pushes the hide back.
            if (!staticMode) beginHidePanelDelay()
        }
    }

    protected fun beginHidePanelDelay() {
        bottomPanelDelay?.cancel()
        // Replaces any pending hide, so only one delayed hide can be waiting at a time.
        bottomPanelDelay = CallHandler.post(5000) { hideInfoGroup() }
    }
}
