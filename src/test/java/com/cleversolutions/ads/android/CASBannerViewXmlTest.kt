/*
 * Builds a banner from layout attributes instead of a manager argument. It checks that the "Smart"
 * size reaches the manager set up by initializeWith, and that "BottomCenter" sets both the
 * position and the view's gravity.
 */
package com.cleversolutions.ads.android

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.cleversolutions.RecordingCallback
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.initializeWith
import com.cleversolutions.newActivity
import com.cleversolutions.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CASBannerViewXmlTest {

    @Test
    fun bannerFromXmlTakesSizeAndPosition() {
        val manager = initializeWith(AdType.Banner.toFlag(), "AdMob")
        val activity = newActivity()
        // Robolectric builds the attribute set that inflating the view from XML would pass.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.bannerSize, "Smart")
            .addAttribute(R.attr.bannerPosition, "BottomCenter").build()
        val banner = CASBannerView(activity, attrs)
        val callback = RecordingCallback()
        banner.setListener(callback)
        activity.setContentView(banner)
        waitFor(what = "banner shown") { callback.events.contains("shown") }
        assertEquals(AdSize.SmartBanner, manager.bannerSize)
        assertEquals(AdPosition.BottomCenter, banner.position)
        // BottomCenter maps to horizontal centring plus bottom gravity.
        assertEquals(Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM, banner.gravity)
        // A smart banner's ad view fills the banner's width.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, (callback.shownAd!!.view as View).layoutParams.width)
    }
}
