/*
 * Hosts a mediation banner ad inside this RelativeLayout and forwards the ad callbacks to an
 * optional listener. The constructor reads XML attributes for size and position, sets the layout
 * gravity, and then either adds an edit-mode placeholder or asks the manager for a banner.
 * Visibility, window attach/detach and configuration events call the private show and hide
 * methods, which ask the MediationManager to show or hide a banner with this handler as its
 * callback. The developerVisible flag records whether a show is currently requested. When the
 * manager reports onShown, the ad view is moved into this layout and sized from bannerSize;
 * onClosed removes it.
 */
package com.cleversolutions.internal

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.R
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.logException

open class CASBannerHandler : RelativeLayout, AdCallback {

    /**
     * Stored before the gravity block is posted, so the block applies the latest position when it
     * runs.
     */
    protected var currPosition = AdPosition.TopLeft
    /**
     * Set when show asks the manager for a banner and cleared by hide; it blocks repeated shows
     * and the delayed reload after rotation.
     */
    internal var developerVisible = false
    /**
     * Filled lazily from CAS.manager by prepareManager while it is null.
     */
    protected var targetManager: MediationManager? = null
    /**
     * Receives every forwarded callback; anything it throws is logged and swallowed.
     */
    protected var targetListener: AdCallback? = null
    /**
     * The ad view or edit-mode placeholder currently added as a child; it is kept so it can be
     * replaced or removed later.
     */
    private var visibleView: View? = null

    /**
     * All other constructors delegate here, passing null for the attributes or the manager they
     * lack.
     */
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        manager: MediationManager?
    ) : super(context, attrs, defStyleAttr) {
        targetManager = manager
        var size = AdSize.Standard320x50
        var position = AdPosition.Center
        if (attrs != null) {
            val attributes = context.obtainStyledAttributes(
                attrs, R.styleable.CASBannerView, defStyleAttr, 0
            )
            val sizeIndex = attributes.getInt(R.styleable.CASBannerView_bannerSize, 0)
            // Index 0 keeps the size already set on the manager
            if (sizeIndex != 0) {
                // Any other non-zero index leaves Standard320x50, which is then written to the
                // manager. For example, index 2 sets bannerSize to Standard320x50. Index 3
                // measures an adaptive size against this view.
                when (sizeIndex) {
                    1 -> size = AdSize.SmartBanner
                    3 -> size = AdSize.getAdaptiveBannerInContainer(this)
                }
                prepareManager()?.bannerSize = size
            }

            // The position attribute is read as an AdPosition ordinal; when it is missing, the
            // Center default keeps the position unchanged.
            val pos = attributes.getInt(R.styleable.CASBannerView_bannerPosition, position.ordinal)
            if (pos != position.ordinal)
                position = AdPosition.values()[pos]

            attributes.recycle()
        }

        // Gravity is set before any ad view is added, so onShown sees the final value.
        onPositionChanged(position)
        if (isInEditMode) {
            initializeAdViewInEditMode(context, size)
        } else if (isShown) {
            show()
        }
    }

    constructor(context: Context) : this(context, null, 0, null)
    constructor(context: Context, manager: MediationManager) : this(context, null, 0, manager)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0, null)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, null)

    @SuppressLint("SetTextI18n")
    override fun onShown(ad: AdStatusHandler) {
        Debug.log("BannerView.Handler.OnShow")
        val view = ad.view as? View
        if (view != null) {
            // The view is re-parented only when it is new and not already a child. Android lets a
            // view have one parent, so it is detached from its old parent before addView.
            if (visibleView !== view && this !== view.parent) {
                try {
                    if (visibleView != null) removeView(visibleView)
                } catch (e: Throwable) {
                    e.logException()
                }
                try {
                    (view.parent as ViewGroup?)?.removeView(view)
                } catch (e: Throwable) {
                    e.logException()
                }
                val manager = prepareManager()
                addView(
                    view,
                    getParams(manager?.bannerSize ?: AdSize.default)
                )
                visibleView = view
            }
            // Runs even when the view was already attached, so the inner adaptive container
            // follows the current gravity.
            onChangeGravity(gravity)
        }
        try {
            targetListener?.onShown(ad)
        } catch (e: Throwable) {
            e.logException()
        }
    }

    override fun onShowFailed(message: String) {
        Debug.log("BannerView.Handler.onShowFailed $message")
        try {
            targetListener?.onShowFailed(message)
        } catch (e: Throwable) {
            e.logException()
        }
        // A failed show is handled like a close: any shown view is removed and the listener gets
        // onClosed after onShowFailed.
        onClosed()
    }

    override fun onClicked() {
        try {
            targetListener?.onClicked()
        } catch (e: Throwable) {
            e.logException()
        }
    }

    override fun onComplete() {
        try {
            targetListener?.onComplete()
        } catch (e: Throwable) {
            e.logException()
        }
    }

    override fun onClosed() {
        Debug.log("BannerView.Handler.onClosed")
        // A local copy is needed because the field is cleared before the posted removal runs on
        // the main thread.
        val visibleView = visibleView
        if (visibleView != null) {
            CallHandler.main {
                Debug.log("BannerView.Handler.onClosed main thread")
                removeView(visibleView)
            }
        }
        this.visibleView = null
        try {
            targetListener?.onClosed()
        } catch (e: Throwable) {
            e.logException()
        }
    }

    protected fun onPositionChanged(pos: AdPosition) {
        currPosition = pos
        CallHandler.main {
            // Center and any other position fall to the else branch.
            gravity = when (currPosition) {
                AdPosition.TopLeft -> Gravity.START or Gravity.TOP
                AdPosition.TopCenter -> Gravity.CENTER_HORIZONTAL or Gravity.TOP
                AdPosition.TopRight -> Gravity.END or Gravity.TOP
                AdPosition.BottomLeft -> Gravity.START or Gravity.BOTTOM
                AdPosition.BottomCenter -> Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
                AdPosition.BottomRight -> Gravity.END or Gravity.BOTTOM
                else -> Gravity.CENTER
            }
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        Debug.log("BannerView.onVisibilityChanged $visibility")
        super.onVisibilityChanged(changedView, visibility)
        // This also fires for ancestor changes, so it reacts only when the reported value equals
        // this view's own visibility. For example, if the parent turns VISIBLE while this view is
        // GONE, 0 differs from 8 and the call is ignored.
        if (visibility == this.visibility) {
            if (visibility == VISIBLE) show() else hide()
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        Debug.log("BannerView.onWindowVisibilityChanged $visibility")
        super.onWindowVisibilityChanged(visibility)
        if (visibility == this.visibility) {
            if (visibility == VISIBLE) show() else hide()
        }
    }

    override fun onAttachedToWindow() {
        Debug.log("BannerView.onAttachedToWindow")
        super.onAttachedToWindow()
        // isShown also requires every ancestor to be visible, so attaching inside a hidden parent
        // does not request a banner.
        if (isShown) show()
    }

    override fun onDetachedFromWindow() {
        Debug.log("BannerView.onDetachedFromWindow")
        super.onDetachedFromWindow()
        hide()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        Debug.log("BannerView.onConfigurationChanged to ${newConfig?.orientation}")
        super.onConfigurationChanged(newConfig)
        // Orientation is checked only while this view is VISIBLE; hidden views pick up the change
        // on their next show.
        if (visibility == VISIBLE && newConfig != null) {
            isOrientationChanged(newConfig.orientation)
        }
    }

    override fun setGravity(gravity: Int) {
        // Pushes the new gravity into the inner ad view before RelativeLayout stores it; an
        // unchanged value skips that work.
        if (gravity != getGravity()) {
            onChangeGravity(gravity)
        }
        super.setGravity(gravity)
    }

    private fun getParams(size: AdSize): LayoutParams {
        // SmartBanner fills the parent, and other sizes are converted to pixels with the display
        // metrics.
        return if (size == AdSize.SmartBanner) LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ) else {
            val metrics = resources.displayMetrics
            LayoutParams(
                size.widthPixels(metrics), size.heightPixels(metrics)
            )
        }
    }

    internal fun prepareManager(): MediationManager? {
        if (targetManager == null)
            targetManager = CAS.manager
        return targetManager
    }

    /**
     * Used only in the layout editor, so no manager is contacted.
     */
    private fun initializeAdViewInEditMode(context: Context, size: AdSize) {
        val view = TextView(context)
        view.setBackgroundColor(Color.rgb(0, 196, 147))
        view.setTextColor(Color.BLACK)
        view.text = "CAS Banner View"
        view.gravity = Gravity.CENTER
        visibleView = view
        addView(view, getParams(size))
    }

    private fun hide() {
        // The flag is cleared first. The banner is hidden only when the manager still has this
        // handler as its Banner callback, so a banner owned by another handler stays up.
        if (developerVisible) {
            developerVisible = false
            try {
                prepareManager()?.run {
                    Debug.log("BannerView.hide validated")
                    if (isValidCallback(AdType.Banner, this@CASBannerHandler)) {
                        hideBanner()
                    }
                }
            } catch (e: Throwable) {
                e.logException()
            }
        }
    }

    private fun show() {
        // After a detected rotation, the delayed reload in isOrientationChanged does the showing
        // instead.
        if (isOrientationChanged(resources.configuration.orientation))
            return
        prepareManager()?.apply {
            // Skips the request if this handler already asked and is still the active callback.
            if (developerVisible && isValidCallback(AdType.Banner, this@CASBannerHandler)) return
            developerVisible = true
            show(AdType.Banner, this@CASBannerHandler)
        } ?: Debug.logError("Displaying the banner is not possible because Manager was not initialized yet")
    }

    /**
     * Returns true only when it takes over an adaptive re-layout. It returns false for an
     * undefined or unchanged orientation, a missing or paused manager, or a non-adaptive size. For
     * example, rotating from portrait to landscape with an adaptive size stores landscape, hides
     * the banner if this handler was active, and one second later requests a new size.
     */
    private fun isOrientationChanged(orientation: Int): Boolean {
        if (orientation == Configuration.ORIENTATION_UNDEFINED
            || orientation == AdSize.currentAdaptiveOrientation
        ) return false
        val manager = prepareManager() ?: return false
        if (manager is MediationManagerImpl && manager.paused) return false
        if (!manager.bannerSize.isAdaptive) return false
        // The orientation is stored on AdSize, shared by all handlers, so other views see it as
        // unchanged and do not reload again.
        AdSize.currentAdaptiveOrientation = orientation
        Debug.log("BannerView.orientation changed to $orientation waiting 1 sec")
        val wasValid = manager.isValidCallback(AdType.Banner, this)
        if (wasValid) {
            manager.hideBanner()
        }
        // Reload the adaptive banner for the new orientation after a delay
        CallHandler.post(1000) {
            prepareManager()?.run {
                // wasValid was captured before the delay, so the reload happens only if this
                // handler was active then and is still requested and VISIBLE.
                if (wasValid && developerVisible && this@CASBannerHandler.visibility == VISIBLE) {
                    bannerSize = AdSize.getAdaptiveBannerInContainer(this@CASBannerHandler)
                    show(AdType.Banner, this@CASBannerHandler)
                }
            }
        }
        return true
    }

    private fun onChangeGravity(gravity: Int) {
        // Only adaptive sizes are adjusted. The gravity goes on a RelativeLayout container itself,
        // or on the first child's params of a FrameLayout container.
        val view = visibleView ?: return
        prepareManager()?.bannerSize?.run {
            if (!isAdaptive) return
            if (view is RelativeLayout) {
                view.gravity = gravity
            } else if (view is FrameLayout && view.childCount > 0) {
                val params = view.getChildAt(0).layoutParams as? FrameLayout.LayoutParams
                params?.gravity = gravity
            }
        }
    }
}
