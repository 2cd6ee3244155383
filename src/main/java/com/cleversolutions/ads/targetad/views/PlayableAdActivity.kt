/*
 * Shows a playable ad inside the base interstitial by placing a WebView taken from a type-8 cache
 * object behind the layout's overlay controls. The mute button and progress bar are hidden. The
 * install button first reveals the info panel and only counts as a click while that panel is
 * visible. Closing completes the view and resets the playable cache entry so it has to load again,
 * and destroy removes the WebView from the layout.
 */
package com.cleversolutions.ads.targetad.views

import android.os.Build
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.annotation.MainThread
import androidx.annotation.RequiresApi

import com.cleversolutions.ads.targetad.CacheObject
import com.cleversolutions.ads.targetad.ContentViewHandler
import com.cleversolutions.ads.targetad.R
import com.cleversolutions.ads.targetad.TargetAdException
import com.cleversolutions.basement.CallHandler

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class PlayableAdActivity : InterstitialBaseActivity() {

    private var view: WebView? = null

    @MainThread
    @Throws(TargetAdException::class)
    override fun createView(content: ContentViewHandler, cache: CacheObject?, delaySeconds: Int, muted: Boolean) {
        // The controls are hidden before validation, so they stay hidden even if a later check
        // throws.
        if (disposed) throw TargetAdException("PlayableView create failed because view already disposed!")
        muteBtn?.visibility = View.GONE
        progressBar?.visibility = View.GONE
        if (cache == null) throw TargetAdException("PlayableView create failed because target cache is NULL!")
        // 8 is the playable cache type
        if (cache.type != 8)
            throw TargetAdException("PlayableView create failed because target cache is not Playable type: ${cache.typeName}")

        val view = cache.getContent(content) as? WebView
        if (view == null) throw TargetAdException("PlayableView create failed because cache handler have no WebView instance!")
        this.view = view
        val root = findViewById<RelativeLayout>(R.id.RootLayout) ?: throw TargetAdException("Root Layout is NULL")
        // Index 0 puts the WebView under the layout's other children, so the buttons and panel are
        // drawn on top.
        root.addView(view, 0, RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))

        findViewById<ImageView>(R.id.InstallBtn)?.setOnClickListener {
            // The first tap only reveals the panel; a tap while the panel is visible is reported
            // as an ad click.
            if (bottomPanelView?.visibility == View.VISIBLE) onClick(it)
            else showInfoGroup()
        }
        // Called last, so the countdown and ticker start only after the WebView is attached.
        super.createView(content, cache, delaySeconds, muted)
    }

    override fun onViewClosed() {
        if (disposed) return
        CallHandler.self {
            // Reset the playable cache after the view is closed
            content?.let {
                it.onCompletedView()
                // The handler is detached and the entry is marked NOT_LOADED, so this playable is
                // not reused without loading it again.
                it.cachedApp?.find(8)?.apply {
                    observers.remove(it)
                    onLoadResult(CacheObject.NOT_LOADED, "", null)
                }
            }
            // Runs inside the same block, after the cache reset, so the handler's close happens
            // after completion.
            super.onViewClosed()
        }
    }

    override fun destroy() {
        if (disposed) return
        // The WebView is removed on the main thread before the base class sets disposed and
        // finishes.
        view?.let { target ->
            findViewById<RelativeLayout>(R.id.RootLayout)?.let { root ->
                CallHandler.main { root.removeView(target) }
            }
        }
        super.destroy()
    }
}
