/*
 * Checks that analytics events are logged under the "CASAnalytics" tag only when collection is on
 * and the manager is not in demo mode. The test compares the log left by each interstitial show.
 */
package com.cleversolutions.internal

import com.cleversolutions.RecordingCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.initializeWith
import com.cleversolutions.newActivity
import com.cleversolutions.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    /**
     * Robolectric keeps every log call, so the messages under that tag can be read back.
     */
    private fun events() = ShadowLog.getLogsForTag("CASAnalytics").map { it.msg }

    /** Shows an interstitial and waits for the next one, so every event of the show is handled. */
    private fun showOnce(manager: MediationManager) {
        waitFor(what = "load") { manager.isAdReady(AdType.Interstitial) }
        val callback = RecordingCallback()
        manager.show(AdType.Interstitial, callback)
        waitFor(what = "close") { callback.events.contains("closed") }
        waitFor(what = "reload") { manager.isAdReady(AdType.Interstitial) }
    }

    @Test
    fun loggedOnlyWhenEnabledAndNotDemo() {
        val manager = initializeWith(AdType.Interstitial.toFlag(), "AdColony")
        // Collection is still off here, so this show must add nothing to the log checked below.
        showOnce(manager)
        CAS.getSettings().analyticsCollectionEnabled = true
        showOnce(manager)
        // Three events from the second show: TryShow, Shown and Closed, each tagged with the
        // AdColony adapter.
        assertEquals(
            listOf("TryShow", "Shown", "Closed").map { "PSV_AdEvent {ad=Interstitial, action=$it, adapter=AdColony}" },
            events()
        )
        ShadowLog.clear()
        // A demo manager logs nothing even with collection still on.
        showOnce(CAS.initialize(newActivity(), null, AdType.Interstitial.toFlag(), true))
        assertEquals(emptyList<String>(), events())
    }
}
