package com.cleversolutions.internal.adapters

import android.view.View
import com.cleversolutions.RecordingCallback
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.initializeWith
import com.cleversolutions.newActivity
import com.cleversolutions.waitFor
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment

/**
 * Starts the mediation with a waterfall of the one network [net], then loads, shows and closes a
 * [type] ad (Interstitial or Rewarded), which hears the app's pauses no longer once closed, and
 * shows a banner in a CASBannerView, all served by [net]; a refreshable banner must start its
 * refresh countdown when shown.
 */
fun runNetwork(net: AdNetwork, type: AdType) {
    val manager = initializeWith(type.toFlag() or AdType.Banner.toFlag(), net.name)
    val loads = RecordingCallback()
    manager.onAdLoadEvent.add(loads)
    waitFor(what = "$type load") { loads.events.contains("loaded:$type") }
    val callback = RecordingCallback()
    val pauseListeners = CASWeakActivity.pauseListeners.count()
    manager.show(type, callback)
    waitFor(what = "close") { callback.events.contains("closed") }
    // A closed ad no longer hears the app's pauses
    assertEquals(pauseListeners, CASWeakActivity.pauseListeners.count())
    val reward = if (type == AdType.Rewarded) listOf("complete") else emptyList()
    assertEquals(listOf("shown") + reward + "closed", callback.events)
    assertEquals(net, callback.shownAd!!.network)

    val banner = CASBannerView(RuntimeEnvironment.getApplication(), manager)
    val bannerCallback = RecordingCallback()
    banner.setListener(bannerCallback)
    newActivity().setContentView(banner)
    waitFor(what = "banner shown") { bannerCallback.events.contains("shown") }
    assertEquals(net, bannerCallback.shownAd!!.network)
    assertEquals(banner, (bannerCallback.shownAd!!.view as View).parent)
    val agent = bannerCallback.shownAd as AdBannerAgent
    if (agent.refreshable) waitFor(what = "refresh countdown") { agent.secondsLeft < CAS.getSettings().bannerRefreshInterval }
}
