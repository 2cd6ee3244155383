/*
 * Runs interstitial and rewarded ads in demo mode, where no network settings are supplied. It
 * checks that the load, show, close and reward events reach the recording callback.
 */
package com.cleversolutions.ads.android

import com.cleversolutions.RecordingCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.newActivity
import com.cleversolutions.settle
import com.cleversolutions.waitFor
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CASDemoTest {

    @After
    fun settleSdk() = settle()

    @Test
    fun demoInterstitialLoadsShowsAndCloses() {
        // The trailing true selects demo mode, and no settings server is started for it.
        val manager = CAS.initialize(newActivity(), null, AdType.Interstitial.toFlag(), true)
        val callback = RecordingCallback()
        // The load listener is added before waiting, so the loaded event for the interstitial is
        // recorded.
        manager.onAdLoadEvent.add(callback)
        waitFor(what = "load") { manager.isAdReady(AdType.Interstitial) }
        assertTrue(callback.events.contains("loaded:Interstitial"))
        manager.show(AdType.Interstitial, callback)
        waitFor(what = "close") { callback.events.contains("closed") }
        // shown must be recorded before closed.
        assertTrue(callback.events.indexOf("shown") < callback.events.indexOf("closed"))
    }

    @Test
    fun demoRewardedCompletes() {
        val manager = CAS.initialize(newActivity(), null, AdType.Rewarded.toFlag(), true)
        waitFor(what = "load") { manager.isAdReady(AdType.Rewarded) }
        val callback = RecordingCallback()
        manager.show(AdType.Rewarded, callback)
        waitFor(what = "close") { callback.events.contains("closed") }
        // A rewarded demo ad reports complete by the time it closes.
        assertTrue(callback.events.contains("complete"))
    }
}
