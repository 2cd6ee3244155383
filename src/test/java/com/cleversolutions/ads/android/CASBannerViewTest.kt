/*
 * Runs one banner through its life: attaching the view to an activity loads and shows an ad, the
 * five-second refresh swaps in a new ad view, and detaching the banner hides it. The test polls
 * the listener's event list and the banner's children to follow each step.
 */
package com.cleversolutions.ads.android

import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.cleversolutions.RecordingCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.initializeWith
import com.cleversolutions.newActivity
import com.cleversolutions.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CASBannerViewTest {

    @Test
    fun bannerShownRefreshedAndHiddenOnDetach() {
        // Set before initialization so the manager refreshes the shown banner every 5 seconds.
        CAS.getSettings().bannerRefreshInterval = 5
        val manager = initializeWith(AdType.Banner.toFlag(), "AdColony")
        val activity = newActivity()
        val banner = CASBannerView(activity, manager)
        val callback = RecordingCallback()
        banner.setListener(callback)
        // No show call is made; putting the banner into the layout is what starts the show.
        activity.setContentView(banner)
        waitFor(what = "banner shown") { callback.events.contains("shown") }
        val first = callback.shownAd!!.view as View
        val shownAt = SystemClock.uptimeMillis()
        val metrics = activity.resources.displayMetrics
        assertEquals(banner, first.parent)
        // With no size chosen, the ad view gets the 320x50 standard size, turned into pixels with
        // the activity's display metrics.
        assertEquals(AdSize.Standard320x50.widthPixels(metrics), first.layoutParams.width)
        assertEquals(AdSize.Standard320x50.heightPixels(metrics), first.layoutParams.height)
        assertEquals(Gravity.CENTER, banner.gravity)

        waitFor(what = "refresh") { banner.childCount == 1 && banner.getChildAt(0) !== first }
        val second = banner.getChildAt(0)
        // The swap may not come earlier than the refresh interval: 5 s × 1000 = 5000 ms after the
        // first ad was seen.
        assertTrue(SystemClock.uptimeMillis() - shownAt >= 5000)
        // The replaced ad view is detached from the banner.
        assertNull(first.parent)

        (banner.parent as ViewGroup).removeView(banner)
        // Removing the banner from its parent empties it and ends with a closed event.
        waitFor(what = "hidden") { banner.childCount == 0 && callback.events.last() == "closed" }
        assertNull(second.parent)
    }
}
