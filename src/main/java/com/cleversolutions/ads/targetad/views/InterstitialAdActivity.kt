/*
 * Shows a full-screen interstitial ad for cached content, which is either a video (cache type 4)
 * or a static image (type 2). createView builds the views inside RootLayout and then hands over to
 * the base class. After that, the MediaPlayer callbacks drive muting, completion and errors. The
 * staticMode flag, shared with the base class, switches the screen between its playing state and
 * its finished or static state, and onVideoCompleted and restartVideo move between the two. In
 * portrait, a blurred copy of the promo bitmap fills the background behind the content.
 */
package com.cleversolutions.ads.targetad.views

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.VideoView

import androidx.annotation.MainThread

import com.cleversolutions.ads.targetad.CacheObject
import com.cleversolutions.ads.targetad.ContentViewHandler
import com.cleversolutions.ads.targetad.R
import com.cleversolutions.ads.targetad.TargetAdException
import com.cleversolutions.ads.targetad.TargetAdManager
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.logException

import java.io.File
import java.io.FileInputStream

import kotlin.math.min

/**
 * Registers itself as the VideoView's error, completion and prepared listener, so playback events
 * arrive in the overrides below.
 */
class InterstitialAdActivity : InterstitialBaseActivity(), MediaPlayer.OnErrorListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    private var videoView: VideoView? = null
    private var restartView: Button? = null
    private var promoView: ImageView? = null

    /**
     * Set only in onPrepared, so a mute change made before preparation reaches the player only
     * when onPrepared applies the current muted value.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Kept so that onError can reopen the same file through a file descriptor.
     */
    private var videoPath: File? = null

    @MainThread
    override fun createView(
        content: ContentViewHandler, cache: CacheObject?,
        delaySeconds: Int, muted: Boolean
    ) {
        // A disposed activity cannot rebuild its views, so creation fails at once.
        if (disposed) throw TargetAdException(
            "InterstitialView create failed because view already disposed"
        )
        val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // Each touch-down toggles the bottom info panel. Returning false lets the touched view
        // still handle the event itself.
        val bgClick = View.OnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                if (bottomPanelView?.visibility == View.VISIBLE) {
                    hideInfoGroup()
                } else {
                    showInfoGroup()
                }
            }
            false
        }
        // A null cache skips everything and reaches the exception at the end of the method.
        if (cache != null) {
            val context: Context = this
            val promo = ImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                setOnClickListener(this@InterstitialAdActivity)
            }
            setPromoToImage(content, promo, false)
            // Index 0 places the promo behind the layout's existing children. A missing root is
            // only logged here, but the video branch below throws for it.
            findViewById<RelativeLayout>(R.id.RootLayout)?.addView(
                promo,
                0,
                RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            ) ?: Debug.logError(TargetAdManager.logTag, "Root Layout is NULL")

            promoView = promo
            // Type 4 plays a video and type 2 shows a static promo; any other type throws before
            // the base class is set up.
            when (cache.type) {
                4 -> {
                    videoPath = cache.getPathOrNull()
                        ?: throw TargetAdException("Video cache path is NULL")
                    videoView = VideoView(context).apply {
                        setOnErrorListener(this@InterstitialAdActivity)
                        setOnCompletionListener(this@InterstitialAdActivity)
                        setOnPreparedListener(this@InterstitialAdActivity)
                        setVideoURI(Uri.fromFile(videoPath!!))
                        // In landscape the video itself toggles the panel. In portrait the blurred
                        // background added below gets the listener instead.
                        if (!isPortrait) {
                            setOnTouchListener(bgClick)
                        }
                    }
                    val density = Resources.getSystem().displayMetrics.density
                    restartView = Button(context).apply {
                        setBackgroundResource(R.drawable.btn_play)
                        setOnClickListener { restartVideo() }
                    }
                    val rootLayout = findViewById<RelativeLayout>(R.id.RootLayout)
                        ?: throw TargetAdException("Root Layout is NULL")
                    // 60 dp in pixels; for example, a density of 3 gives a 180 px square button.
                    val size = (60f * density).toInt()
                    rootLayout.addView(
                        restartView, 1,
                        RelativeLayout.LayoutParams(size, size).apply {
                            addRule(RelativeLayout.CENTER_HORIZONTAL)
                            addRule(RelativeLayout.CENTER_VERTICAL)
                        }
                    )
                    // Trace of the child order: the promo went to index 0, the restart button to
                    // index 1, and the video now to index 0. That gives video, promo, restart from
                    // back to front, so the promo and restart button cover the video once they are
                    // made visible.
                    rootLayout.addView(
                        videoView, 0, RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        ).apply {
                            addRule(RelativeLayout.CENTER_VERTICAL)
                            addRule(RelativeLayout.CENTER_HORIZONTAL)
                        }
                    )
                    // The promo and restart button stay hidden until onVideoCompleted shows them.
                    videoView?.start()
                    restartView?.visibility = View.GONE
                    promoView?.visibility = View.GONE
                    progressBar?.progress = 0
                }

                2 -> {
                    // No player exists in static mode, so the progress bar and mute button are
                    // hidden and the countdown is refreshed immediately.
                    staticMode = true
                    updateTimer()
                    progressBar?.visibility = View.GONE
                    muteBtn?.visibility = View.GONE
                    findViewById<ImageView>(R.id.InstallBtn)
                        ?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.endless_scaling))
                }

                else -> {
                    throw TargetAdException(
                        "InterstitialView create failed because target cache is not supported ${cache.typeName}"
                    )
                }
            }
            if (cache != null) {
                // Added at index 0, the blurred background sits behind the video and the promo.
                if (isPortrait) {
                    val bg = ImageView(context).apply {
                        setPromoToImage(content, this, true)
                        setOnTouchListener(bgClick)
                        scaleType = ImageView.ScaleType.CENTER_CROP
                    }
                    findViewById<RelativeLayout>(R.id.RootLayout)
                        ?.addView(
                            bg, 0,
                            RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                        )
                }
                findViewById<ImageView>(R.id.InstallBtn)?.setOnClickListener(this)
                // Called last, after every view is attached, so the base setup sees the finished
                // layout.
                super.createView(content, cache, delaySeconds, muted)
                return
            }
        }
        throw TargetAdException("InterstitialView create failed because target cache is NULL")
    }

    /**
     * Playback resumes after the activity returns to the foreground only while the video is still
     * running; a failure to start is logged rather than thrown.
     */
    override fun onResume() {
        super.onResume()
        if (!staticMode) {
            try {
                videoView?.start()
            } catch (th: Throwable) {
                th.logException(TargetAdManager.logTag)
            }
        }
    }

    /**
     * During video playback a close request first ends the video and sets the countdown to 1,
     * instead of closing at once. Once staticMode is set, a later close reaches the base
     * implementation.
     */
    override fun onViewClosed() {
        if (staticMode) {
            super.onViewClosed()
        } else {
            CallHandler.main {
                onVideoCompleted()
                secondsLeft = 1
                updateTimer()
            }
        }
    }

    /**
     * Applies the current mute state and caps the countdown at the video length in whole seconds.
     * For example, secondsLeft 30 with a 12,500 ms duration becomes min(30, 12) = 12.
     */
    override fun onPrepared(mp: MediaPlayer?) {
        mediaPlayer = mp
        mediaPlayer?.let { player ->
            setMute(player, muted)
            secondsLeft = min(secondsLeft, player.duration / 1000)
        }
    }

    /**
     * Updates the base state first, then changes the player volume only while the video is
     * playing.
     */
    @MainThread
    override fun setMute(mute: Boolean) {
        super.setMute(mute)
        if (videoView?.isPlaying == true) {
            mediaPlayer?.let { setMute(it, mute) }
        }
    }

    /**
     * Both channels get 0 when muted or 1 otherwise; player errors are logged and not thrown.
     */
    private fun setMute(player: MediaPlayer, mute: Boolean) {
        val volume = if (mute) 0f else 1f
        try {
            player.setVolume(volume, volume)
        } catch (th: Throwable) {
            th.logException(TargetAdManager.logTag)
        }
    }

    override fun onCompletion(mp: MediaPlayer?) {
        onVideoCompleted()
    }

    /**
     * The staticMode guard makes this run at most once per playback, and restartVideo clears it.
     * If the cached app has a playable and the handler shows that view, the method returns early
     * and leaves the video views as they are. Otherwise playback stops and the end screen with the
     * promo, restart button and animated install button appears.
     */
    @MainThread
    private fun onVideoCompleted() {
        if (staticMode) {
            return
        }
        staticMode = true
        content?.let {
            it.onCompletedView()
            if (it.cachedApp?.kit?.playable?.isNotEmpty() == true) {
                if (it.tryCreateAndShowView(8)) {
                    return
                }
            }
        }
        try {
            videoView?.stopPlayback()
        } catch (th: Throwable) {
            th.logException(TargetAdManager.logTag, "Video StopPlayback")
        }
        muteBtn?.visibility = View.GONE
        videoView?.visibility = View.GONE
        progressBar?.progress = 0
        promoView?.visibility = View.VISIBLE
        restartView?.visibility = View.VISIBLE
        showInfoGroup()
        findViewById<ImageView>(R.id.InstallBtn)?.startAnimation(
            AnimationUtils.loadAnimation(this, R.anim.endless_scaling)
        )
    }

    /**
     * Returning true marks every error as handled, so the VideoView does not act on it itself.
     * Outside the fallback, the countdown drops to 1 and the screen moves to its end state on the
     * main thread, with the restart button hidden so the failed video is not offered again. If
     * that step throws, the view closes.
     */
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        // Pre-KitKat fallback: hand the video to the player through a file descriptor
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_SYSTEM) {
            videoPath?.let {
                mp?.reset()
                FileInputStream(it).use { stream -> mp?.setDataSource(stream.fd) }
                mp?.setDisplay(videoView?.holder)
                mp?.prepareAsync()
                // The view starts the player once it is prepared
                videoView?.start()
                return true
            }
        }
        secondsLeft = 1
        Debug.logError(TargetAdManager.logTag, "Video show failed What: $what Extra $extra")
        CallHandler.main {
            try {
                if (staticMode) {
                    onViewClosed()
                } else {
                    onVideoCompleted()
                }
                restartView?.visibility = View.GONE
            } catch (th: Throwable) {
                th.logException(TargetAdManager.logTag, "")
                onViewClosed()
            }
        }
        return true
    }

    @MainThread
    override fun updateProgress() {
        super.updateProgress()
        if (!disposed && !staticMode) {
            videoView?.let { player ->
                if (player.isPlaying) {
                    progressBar?.progress = (player.currentPosition.toFloat() / player.duration * 100f)
                        .toInt()
                }
            }
        }
    }

    @MainThread
    private fun restartVideo() {
        restartView?.visibility = View.GONE
        staticMode = false
        muteBtn?.visibility = View.VISIBLE
        videoView?.visibility = View.VISIBLE
        videoView?.start()
        findViewById<ImageView>(R.id.InstallBtn)?.clearAnimation()
        content?.onRestartView()
        secondsLeft = 1
        updateTimer()
        beginHidePanelDelay()
        promoView?.visibility = View.GONE
        videoView?.requestFocus()
    }

    @MainThread
    private fun setPromoToImage(content: ContentViewHandler, image: ImageView, blurred: Boolean) {
        val cacheObject = content.cachedApp?.select(2)
        (cacheObject?.getContent(content) as? Bitmap)?.let { bitmap ->
            image.setImageBitmap(if (blurred) blurRenderScript(bitmap) else bitmap)
        }
    }

    /**
     * The bitmap is converted to ARGB_8888 first to match the 4-byte U8_4 element, then blurred
     * with radius 5. The RenderScript context is destroyed in finally even if the blur throws, and
     * any failure returns the original bitmap unblurred.
     */
    private fun blurRenderScript(smallBitmap: Bitmap): Bitmap {
        try {
            val bitmap = RGB565toARGB888(smallBitmap)
            val blurredBitmap =
                Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val rs = RenderScript.create(this)
            try {
                val allocationIn = Allocation.createFromBitmap(rs, bitmap)
                val allocationOut = Allocation.createFromBitmap(rs, blurredBitmap)
                ScriptIntrinsicBlur.create(rs, Element.U8_4(rs)).apply {
                    setInput(allocationIn)
                    setRadius(5f)
                    forEach(allocationOut)
                }
                allocationOut.copyTo(blurredBitmap)
            } finally {
                rs.destroy()
            }
            return blurredBitmap
        } catch (th: Throwable) {
            th.logException(TargetAdManager.logTag, "Create blur failed")
            return smallBitmap
        }
    }

    /**
     * Copies every pixel through an int array into a new ARGB_8888 bitmap of the same size,
     * whatever the source config is.
     */
    private fun RGB565toARGB888(img: Bitmap): Bitmap {
        val numPixels = img.width * img.height
        val pixels = IntArray(numPixels)
        img.getPixels(pixels, 0, img.width, 0, 0, img.width, img.height)
        val result = Bitmap.createBitmap(img.width, img.height, Bitmap.Config.ARGB_8888)
        result.setPixels(pixels, 0, result.width, 0, 0, result.width, result.height)
        return result
    }
}
