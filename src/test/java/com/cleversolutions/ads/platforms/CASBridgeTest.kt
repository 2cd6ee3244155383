/*
 * Drives the SDK through CASBridge, which takes ad types by their ordinal, using settings served
 * locally for the id "bridge". It checks the interstitial's ready status as JSON, both through the
 * status listener and a direct query, and then shows it. Last, it moves, resizes and hides the
 * banner.
 */
package com.cleversolutions.ads.platforms

import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import com.adcolony.sdk.AdColony
import com.cleversolutions.RecordingCallback
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.newActivity
import com.cleversolutions.startSettingsServer
import com.cleversolutions.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Collections

/**
 * The 400 dp wide screen set by the Config qualifier fixes the adaptive banner width checked
 * further down.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h700dp")
class CASBridgeTest {

    @Test
    fun bridgeShowsAdsAndReportsStatus() {
        // One AdColony provider, used at index 0 by the banner and interstitial waterfalls;
        // rewarded has none.
        startSettingsServer().putSettings("bridge", """{"providers":[{"net":"AdColony","identifier":"AdColony"}],
            "banner":[0],"interstitial":[0],"rewarded":[]}""")
        val activity = newActivity()
        val bridge = CASBridge(activity, "bridge", AdType.Banner.toFlag() or AdType.Interstitial.toFlag(), "Unity", "1", 0)
        // Synchronized because status events may be delivered on a thread other than the test's.
        val statuses = Collections.synchronizedList(ArrayList<String>())
        bridge.addStatusChangedListener(object : CASBridgeStatusListener {
            override fun onAdStatusChanged(status: String) {
                statuses += status
            }
        })
        CASBridgeSettings.consent = true
        waitFor(what = "interstitial ready") { bridge.isAdReady(AdType.Interstitial.ordinal) }
        val ready = """{"type":1,"name":"AdColony","state":3,"ready":1,"error":"","version":"${AdColony.getSDKVersion()}"}"""
        // The status holds a single info, for the one AdColony provider, with the same JSON the
        // listener must later receive.
        assertEquals("""{"infos":[$ready]}""", bridge.getMediationStatus(AdType.Interstitial.ordinal))
        waitFor(what = "status event") { statuses.contains(ready) }
        val callback = RecordingCallback()
        bridge.show(AdType.Interstitial.ordinal, callback)
        waitFor(what = "close") { callback.events.contains("closed") }
        assertEquals(listOf("shown", "closed"), callback.events)

        bridge.setBannerPositionId(AdPosition.TopRight.ordinal)
        // values().size is one past the last position, so this id is ignored and TopRight stays
        // set.
        bridge.setBannerPositionId(AdPosition.values().size)
        assertEquals(AdPosition.TopRight.ordinal, bridge.getBannerPositionId())
        val bannerCallback = RecordingCallback()
        bridge.show(AdType.Banner.ordinal, bannerCallback)
        waitFor(what = "banner shown") { bannerCallback.events.contains("shown") }
        val banner = (bannerCallback.shownAd!!.view as View).parent as RelativeLayout
        // The ad view sits in a RelativeLayout whose gravity follows the TopRight position.
        assertEquals(Gravity.END or Gravity.TOP, banner.gravity)

        val adaptive = AdSize.getAdaptiveBannerInScreen(activity)
        // Passing -1 for both sizes asks for the adaptive banner.
        bridge.setBannerSize(-1, -1)
        waitFor(what = "adaptive banner") {
            (bannerCallback.shownAd!!.view as? View)?.layoutParams?.width == adaptive.widthPixels(activity.resources.displayMetrics)
        }
        // The reported width is 400, the screen width in dp from the Config qualifier, and the
        // height is the adaptive size's own.
        assertEquals(listOf(400, adaptive.h), listOf(bridge.getBannerWidth(), bridge.getBannerHeight()))
        bridge.setBannerSize(320, 50)
        waitFor(what = "standard size") { bridge.getBannerWidth() == 320 }
        bridge.hideBanner()
        // Hiding detaches the banner's container and sends a closed event.
        waitFor(what = "banner hidden") { banner.parent == null && bannerCallback.events.last() == "closed" }
    }
}
