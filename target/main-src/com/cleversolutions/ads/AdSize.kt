package com.cleversolutions.ads

import android.content.Context
import android.content.res.Configuration
import android.util.DisplayMetrics
import android.view.View

/**
 * Banner size in dp. Smart banners fill the width of their container; adaptive banners take the
 * width they are made for.
 */
class AdSize private constructor(val w: Int, val h: Int, val isAdaptive: Boolean = false) {

    companion object {
        @JvmField
        val Standard320x50 = AdSize(320, 50)

        /**
         * Fills the container's width, so it has no width of its own.
         */
        @JvmField
        val SmartBanner = AdSize(0, 50)

        val default: AdSize
            get() = Standard320x50

        /**
         * Orientation the adaptive size was last made for.
         */
        var currentAdaptiveOrientation = Configuration.ORIENTATION_UNDEFINED

        /**
         * Adaptive size for the container's width, or the screen's while the container has none.
         */
        fun getAdaptiveBannerInContainer(container: View): AdSize {
            val metrics = container.resources.displayMetrics
            val width = if (container.width > 0) container.width else metrics.widthPixels
            return getAdaptive(container.context, (width / metrics.density).toInt())
        }

        fun getAdaptiveBannerInScreen(context: Context): AdSize {
            val metrics = context.resources.displayMetrics
            return getAdaptive(context, (metrics.widthPixels / metrics.density).toInt())
        }

        private fun getAdaptive(context: Context, width: Int): AdSize {
            currentAdaptiveOrientation = context.resources.configuration.orientation
            // The height grows with the width, from 50 dp to at most 90 dp.
            return AdSize(width, (width * 50 / 320).coerceIn(50, 90), true)
        }
    }

    fun widthPixels(metrics: DisplayMetrics): Int = (w * metrics.density).toInt()

    fun heightPixels(metrics: DisplayMetrics): Int = (h * metrics.density).toInt()

    override fun equals(other: Any?): Boolean =
        other is AdSize && other.w == w && other.h == h && other.isAdaptive == isAdaptive

    override fun hashCode(): Int = (w * 31 + h) * 2 + if (isAdaptive) 1 else 0

    override fun toString(): String = if (isAdaptive) "Adaptive(${w}x$h)" else "${w}x$h"
}
