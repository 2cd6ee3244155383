/*
 * Starts an interstitial waterfall of AdColony then Vungle and takes one manager through three
 * stages in order: ignore mode on the first agent, pausing by hand and through the activity
 * lifecycle, then the ad-type enable flags. Each stage relies on the state the one before left
 * behind. The ignore toggle therefore stays on until after the show that must pass over AdColony.
 */
package com.cleversolutions.internal

import android.app.Activity
import com.cleversolutions.RecordingCallback
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.initializeWith
import com.cleversolutions.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class MediationControlTest {

    @Test
    fun statusFlagsIgnoreModeAndPause() {
        val inter = AdType.Interstitial
        val manager = initializeWith(inter.toFlag(), "AdColony", "Vungle")
        // Synchronized because the status listener appends to this list while the waitFor
        // condition reads it.
        val statuses = Collections.synchronizedList(ArrayList<String>())
        manager.onStatusChanged.add(object : AdStatusListener {
            override fun onAdStatusChanged(status: AdStatusHandler) {
                statuses += "${status.identifier}:${status.status}"
            }
        })
        val loads = RecordingCallback()
        manager.onAdLoadEvent.add(loads)
        // Waiting for AdColony's Idle status as well as readiness makes sure the first agent has
        // reported its state before it is read below.
        waitFor(what = "load") { manager.isAdReady(inter) && statuses.contains("AdColony:Idle") }
        assertEquals("loaded:Interstitial", loads.events.last())
        assertEquals(listOf("AdColony", "Vungle"), manager.getMediationOrder(inter).map { it.identifier })
        val agent = manager.getMediationStatus(inter)[0]!!
        assertEquals(AdStatus.Idle, agent.status)

        // An ignored agent is passed over by show until it is toggled back.
        agent.toggleIgnoreMode()
        assertEquals(AdStatus.Skiped, agent.status)
        // Vungle must have an ad cached, or the show below would have nothing to serve once
        // AdColony is skipped.
        waitFor(what = "Vungle load") { manager.getMediationStatus(inter)[1]?.isAdCached == true }

        // Pause by hand, then with the activity.
        manager.onPause()
        val paused = RecordingCallback()
        manager.show(inter, paused)
        waitFor(what = "show failed") { paused.events.isNotEmpty() }
        assertEquals(listOf("failed:Show Failed. Manager is paused!"), paused.events)
        manager.onResume()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        activity.pause().stop()
        // The cast reads the implementation's paused flag. onResume above cleared the manual
        // pause, so this value comes from the activity's pause and stop alone.
        assertTrue((manager as MediationManagerImpl).paused)
        activity.start().resume()
        assertFalse(manager.paused)
        val shown = RecordingCallback()
        manager.show(inter, shown)
        waitFor(what = "close") { shown.events.contains("closed") }
        assertEquals("shown", shown.events[0])
        assertEquals(AdNetwork.Vungle, shown.shownAd!!.network)
        agent.toggleIgnoreMode()
        assertEquals(AdStatus.Idle, agent.status)

        // Flags
        manager.disableAdTypes(inter.toFlag())
        waitFor(what = "disabled") { !manager.isEnabled(inter) }
        manager.enableAdTypes(inter.toFlag() or AdType.Rewarded.toFlag())
        waitFor(what = "enabled") { manager.isAdReady(inter) && manager.isEnabled(AdType.Rewarded) }
        manager.setEnabled(AdType.Rewarded, false)
        assertFalse(manager.isEnabled(AdType.Rewarded))
        // enabledAdTypes is a flag mask, so after Rewarded is switched off only the interstitial
        // bit remains.
        assertEquals(inter.toFlag(), manager.enabledAdTypes)
    }
}
