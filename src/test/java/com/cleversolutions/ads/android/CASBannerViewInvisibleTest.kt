/*
 * Checks that a banner view created outside any layout, with failing on invisible turned on,
 * reports its show as failed instead of displaying it. The listener's first event carries the
 * reason "Banner view is not visible".
 */
package com.cleversolutions.ads.android

import com.cleversolutions.RecordingCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.initializeWith
import com.cleversolutions.newActivity
import com.cleversolutions.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CASBannerViewInvisibleTest {

    @Test
    fun showOfBannerViewNotShownFails() {
        val manager = initializeWith(AdType.Banner.toFlag(), "AdColony")
        val banner = CASBannerView(newActivity(), manager)
        banner.setFailedShowOnInvisible(true)
        val callback = RecordingCallback()
        banner.setListener(callback)
        manager.show(AdType.Banner, banner)
        waitFor(what = "show result") { callback.events.isNotEmpty() }
        assertEquals("failed:Banner view is not visible", callback.events[0])
        // The failed show must also leave the banner without child views, so no network ad view
        // was attached.
        assertEquals(0, banner.childCount)
    }
}
