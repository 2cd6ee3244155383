package com.cleversolutions.internal.adapters

import com.cleversolutions.RecordingCallback
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.initializeWith
import com.cleversolutions.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdColonyProviderTest {

    @Test
    fun interstitialAndBannerThroughMediation() {
        val manager = initializeWith(AdType.Interstitial.toFlag() or AdType.Banner.toFlag(), "AdColony")
        val loads = RecordingCallback()
        manager.onAdLoadEvent.add(loads)
        waitFor(what = "interstitial load") { loads.events.contains("loaded:Interstitial") }
        val callback = RecordingCallback()
        manager.show(AdType.Interstitial, callback)
        waitFor(what = "close") { callback.events.contains("closed") }
        assertEquals(listOf("shown", "closed"), callback.events)
        assertEquals(AdNetwork.AdColony, callback.shownAd!!.network)

        val banner = CASBannerView(manager.let { org.robolectric.RuntimeEnvironment.getApplication() }, manager)
        val bannerCallback = RecordingCallback()
        banner.setListener(bannerCallback)
        org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).setup().get().setContentView(banner)
        waitFor(what = "banner shown") { bannerCallback.events.contains("shown") }
        assertEquals(banner, (bannerCallback.shownAd!!.view as android.view.View).parent)
    }
}
