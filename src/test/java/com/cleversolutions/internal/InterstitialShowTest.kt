/*
 * Tests the show path with the AdMob network: a full interstitial show where leaving the app
 * counts as a click, a rewarded show that throws because the activity reference is empty, and a
 * show with nothing loaded. Both failures reach the callback as "No Fill".
 */
package com.cleversolutions.internal

import android.app.Activity
import com.cleversolutions.RecordingCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.initializeWith
import com.cleversolutions.settle
import com.cleversolutions.waitFor
import com.google.android.gms.ads.InterstitialAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class InterstitialShowTest {

    @After
    fun settleSdk() = settle()

    @Test
    fun everyCallbackOfAShownAd() {
        val manager = initializeWith(AdType.Interstitial.toFlag(), "AdMob")
        waitFor(what = "load") { manager.isAdReady(AdType.Interstitial) }
        // RecordingCallback is subclassed so the network's listener is called from inside onShown,
        // after the shown event is recorded.
        val callback = object : RecordingCallback() {
            override fun onShown(ad: AdStatusHandler) {
                super.onShown(ad)
                // The user leaves the app from the ad
                (ad.view as InterstitialAd).adListener.onAdLeftApplication()
            }
        }
        manager.show(AdType.Interstitial, callback)
        waitFor(what = "close") { callback.events.contains("closed") }
        // Leaving the app is reported to the callback as clicked, between shown and closed.
        assertEquals(listOf("shown", "clicked", "closed"), callback.events)
        // The network that showed is then reported as the last active one.
        assertEquals("AdMob", manager.getLastActiveMediation(AdType.Interstitial))
    }

    @Test
    fun showThatThrowsFailsAndLeavesNoAdShown() {
        val manager = initializeWith(AdType.Rewarded.toFlag(), "AdMob")
        waitFor(what = "load") { manager.isAdReady(AdType.Rewarded) }
        // The app's activity is gone, so the network's show call throws
        CASWeakActivity::class.java.getDeclaredField("weakActivity").run {
            isAccessible = true
            set(CASWeakActivity.instance, WeakReference<Activity>(null))
        }
        val callback = RecordingCallback()
        manager.show(AdType.Rewarded, callback)
        // The thrown show reaches the callback as a No Fill failure.
        waitFor(what = "failure") { callback.events.contains("failed:No Fill") }
        // The failed show must not leave the manager reporting a full-screen ad as visible.
        assertFalse(manager.isFullscreenAdVisible())
    }

    @Test
    fun noFillWhenNothingLoaded() {
        // With blocked set, no ad is expected to load.
        val manager = initializeWith(AdType.Interstitial.toFlag(), "AdMob", blocked = true)
        val callback = RecordingCallback()
        manager.onAdLoadEvent.add(callback)
        // The show is made once the type is enabled, so the failure reported is No Fill.
        waitFor(what = "enabled") { manager.isEnabled(AdType.Interstitial) }
        manager.show(AdType.Interstitial, callback)
        waitFor(what = "failure") { callback.events.contains("failed:No Fill") }
    }
}
