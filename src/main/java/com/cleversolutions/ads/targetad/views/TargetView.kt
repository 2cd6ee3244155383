/*
 * Shows a banner ad built from a layout: setContent inflates it once, then fills in the app name,
 * the icon and an optional background image. Attaching to a window starts a pulsing animation on
 * the install button and, when there is a background, an endless back-and-forth pan of it. The
 * view is its own click listener, animator listener and Runnable: clicks go to the provider's
 * clickAction, each animator frame rebuilds the background's image matrix, and the posted run()
 * sizes children from the measured height. setContent must run before attaching, or both
 * animations find null views. destroy clears view references so the next setContent inflates
 * again.
 */
package com.cleversolutions.ads.targetad.views

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.MainThread
import com.cleversolutions.ads.android.mediation.TargetAdProvider
import com.cleversolutions.ads.targetad.R
import com.cleversolutions.ads.targetad.TargetAdManager
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.logException

@SuppressLint("ViewConstructor")
class TargetView(context: Context?, private val provider: TargetAdProvider.Banner) :
    RelativeLayout(context), View.OnClickListener, ValueAnimator.AnimatorUpdateListener, Runnable {

    /**
     * Holds the view returned by inflate, which with a non-null root is this layout itself; run()
     * caps its width.
     */
    private var container: View? = null
    private var appNameView: TextView? = null
    private var appIconView: ImageView? = null
    private var backgroundView: ImageView? = null
    private var installBtn: ImageView? = null
    /**
     * Created only when backgroundView is set at attach time, and kept so detach or a frame error
     * can cancel it.
     */
    private var bgAnim: ValueAnimator? = null

    /**
     * Nulling appNameView makes the next setContent inflate again; the background's view animation
     * is cancelled at once on the main thread, or posted there otherwise.
     */
    fun destroy() {
        appNameView = null
        appIconView = null
        backgroundView?.run {
            CallHandler.main { animation?.cancel() }
        }
    }

    @MainThread
    fun setContent(appName: String, appIcon: Bitmap?, backgroundImage: Bitmap?) {
        // A null appNameView marks "not inflated yet", so removeAllViews clears any earlier
        // children before inflating.
        if (appNameView == null) {
            removeAllViews()
            val view = inflate(context, R.layout.target_banner_ad, this)
            view.setOnClickListener(this)

            appNameView = view.findViewById(R.id.AppNameView)
            appIconView = view.findViewById(R.id.AppIconView)
            backgroundView = view.findViewById(R.id.BackgroundView)
            installBtn = view.findViewById(R.id.InstallBtn)
            container = view
        }
        appNameView?.text = appName
        appIconView?.run {
            if (appIcon == null) {
                // Without an icon, a built-in placeholder is drawn at alpha 220 of 255.
                setImageResource(R.drawable.plug_icon)
                imageAlpha = 220
            } else setImageBitmap(appIcon)
        }
        backgroundView?.run {
            if (backgroundImage == null) {
                visibility = GONE
                // Nulling the field means no pan starts and run() skips the margin; later
                // setContent calls cannot show a background until the layout is inflated again.
                backgroundView = null
            } else {
                visibility = VISIBLE
                setImageBitmap(backgroundImage)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Debug.log("Target View onAttachedToWindow")
        installBtn?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.endless_scaling))
        backgroundView?.run {
            // The value runs 0 to 1 over 10 s, then back, forever and linearly; each frame calls
            // onAnimationUpdate.
            val anim = ValueAnimator.ofFloat(0f, 1f)
            anim.addUpdateListener(this@TargetView)
            anim.duration = 10000
            anim.repeatCount = ValueAnimator.INFINITE
            anim.repeatMode = ValueAnimator.REVERSE
            anim.interpolator = LinearInterpolator()
            anim.start()
            bgAnim = anim
        }
        // Deferred to after layout so height is likely measured; if it is still 0, run() logs and
        // does not retry.
        post(this)
    }

    @MainThread
    override fun onDetachedFromWindow() {
        // Only the pan animator is stopped here; a later attach creates a new one.
        bgAnim?.cancel()
        bgAnim = null
        super.onDetachedFromWindow()
        Debug.log("Target View onDetachedFromWindow")
    }

    @MainThread
    override fun onClick(v: View?) {
        provider.clickAction()
    }

    @MainThread
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // Any throw, such as from a missing drawable, is logged and stops the pan for the rest of
        // this attach.
        try {
            backgroundView?.run {
                val drawableWidth =
                    width - this.paddingLeft - this.paddingRight
                val drawableHeight =
                    height - this.paddingTop - this.paddingBottom
                val percentage: Float

                var x = 0f
                var y = 0f
                // Compares aspect ratios by cross-multiplying: a wider image is scaled to the
                // height and panned sideways, otherwise to the width and panned vertically.
                // Example: view 300x100, image 600x100 gives scale 1 and x from 0 to -300.
                if (drawable.intrinsicWidth * drawableHeight > drawableWidth * drawable.intrinsicHeight) {
                    percentage = drawableHeight / drawable.intrinsicHeight.toFloat()
                    x = Math.round(
                        (drawableWidth - drawable.intrinsicWidth * percentage) *
                                (animation.animatedValue as Float)).toFloat()
                } else {
                    percentage = drawableWidth / drawable.intrinsicWidth.toFloat()
                    y = Math.round(
                        (drawableHeight - drawable.intrinsicHeight * percentage) *
                                (animation.animatedValue as Float)).toFloat()
                }
                val matrix = Matrix()
                matrix.postScale(percentage, percentage)
                matrix.postTranslate(x, y)
                imageMatrix = matrix
            }
        } catch (e: Throwable) {
            e.logException(TargetAdManager.logTag)
            bgAnim?.cancel()
            bgAnim = null
        }
    }

    @MainThread
    override fun run() {
        val height = this.height
        // Sizing depends on height, so a zero height aborts the whole pass.
        if (height == 0) {
            Debug.logError("Banner icon size change failed cause Height still 0")
            return
        }
        // 500 dp in pixels, e.g. 1000 px at density 2.
        val maxWidth = (500 * resources.displayMetrics.density).toInt()
        if (width > maxWidth) container?.run {
            layoutParams.width = maxWidth
            requestLayout()
        }

        appIconView?.run {
            // Makes the icon as wide as the banner is tall, a square at the start.
            layoutParams.width = height
            requestLayout()
        }
        backgroundView?.run {
            (layoutParams as? RelativeLayout.LayoutParams)?.run {
                // Starts the background after that square icon.
                marginStart = height
                requestLayout()
            }
        }
    }
}
