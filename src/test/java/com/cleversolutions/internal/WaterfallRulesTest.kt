/*
 * Registers a network T whose agents count their requests and never answer on their own, then
 * builds an InterstitialManager over its entries. Each test then decides when a request fails and
 * reads how many requests each agent received. Time is driven through checkState with chosen
 * timestamps.
 */
package com.cleversolutions.internal

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.ads.mediation.AdProvider
import com.cleversolutions.ads.mediation.NetworkWrapper
import com.cleversolutions.newActivity
import com.cleversolutions.settle
import com.cleversolutions.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.ConcurrentHashMap

/**
 * Drives an interstitial waterfall of network "T", whose agents' requests stay open until the test
 * answers them.
 */
@RunWith(RobolectricTestRunner::class)
class WaterfallRulesTest {

    class Agent : AdAgent() {
        @Volatile
        var requests = 0
        override fun requestAd(): String? {
            // Answers nothing, so the request stays open until the test reports a result on the
            // agent.
            requests++
            return null
        }
        override fun showAd() {}
        override fun getNetwork() = AdNetwork.AdMob
        override fun getView(): Any? = null
        override fun getVersionInfo() = ""
    }

    private val agents = ConcurrentHashMap<String, Agent>()

    private fun waterfall(mode: LoadingManagerMode, vararg entries: MediationInfoData): InterstitialManager {
        // The loading mode is set before initialize. Initialize gets no ad-type flags; the
        // waterfall under test is built by hand below.
        CAS.getSettings().loadingMode = mode
        val parent = CAS.initialize(newActivity(), null, 0, false) as MediationManagerImpl
        waitFor(what = "mediation") { parent.networks != null }
        val provider = object : AdProvider {
            override fun getVersionAndVerify() = ""
            override fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper) {}
            override fun initMain(wrapper: NetworkWrapper) {}
            override fun initBanner(info: MediationInfo): AdBannerAgent = throw Exception()
            override fun initRewarded(info: MediationInfo): AdAgent = throw Exception()
            override fun initInterstitial(info: MediationInfo) = Agent().also { agents[info.identifier] = it }
        }
        parent.networks!!["T"] = NetworkWrapperImpl(provider, "T", parent, AdStatus.Idle)
        // The order array runs from 0 to entries.size - 1, so four entries give [0,1,2,3] and the
        // waterfall keeps the given order; onEnable starts the loading.
        return InterstitialManager(IntArray(entries.size) { it }, arrayOf(*entries), parent, null).apply { onEnable() }
    }

    private fun requests() = agents.mapValues { it.value.requests }

    @Test
    fun levelsThenTwoRequestsAtATime() {
        waterfall(
            LoadingManagerMode.Optimal, MediationInfoData("T", "a", lvl = 1), MediationInfoData("T", "b"),
            MediationInfoData("T", "c"), MediationInfoData("T", "d")
        )
        settle()
        // Only a, the entry with level 1, is requested first; the level-0 entries wait until it
        // fails.
        assertEquals(mapOf("a" to 1), requests())
        agents["a"]!!.onAdFailedToLoad("No Fill")
        waitFor(what = "level 0") { agents["c"]?.requests == 1 }
        // After a fails, two level-0 entries are loading at once, so d is not requested yet.
        assertEquals(mapOf("a" to 1, "b" to 1, "c" to 1), requests())
    }

    @Test
    fun oneRequestPerNetwork() {
        val manager = waterfall(
            LoadingManagerMode.Optimal,
            MediationInfoData("T", "a", load_mode = 2), MediationInfoData("T", "b", load_mode = 2)
        )
        settle()
        // With load_mode 2 on both entries of the same network, b is held back while a's request
        // is open.
        assertEquals(mapOf("a" to 1, "b" to 0), requests())
        agents["a"]!!.onAdFailedToLoad("No Fill")
        settle()
        // a leaves its error state while b still loads
        agents["a"]!!.checkState(Long.MAX_VALUE)
        // Although a is requestable again, b's open request holds the network, so a is not asked a
        // second time.
        manager.updateStack()
        settle()
        assertEquals(mapOf("a" to 1, "b" to 1), requests())
    }

    /**
     * A request times out after a fifth of the interval of the loading mode, and the agent is idle
     * again one interval later; each failure raises the interval by a sixth, up to 180000.
     */
    @Test
    fun timeoutsAndRetryIntervals() {
        var before = System.currentTimeMillis()
        val manager = waterfall(LoadingManagerMode.HighestPerformance, MediationInfoData("T", "a"))
        settle()
        val a = agents["a"]!!
        fun cycle(interval: Long) {
            val after = System.currentTimeMillis()
            // The exact request time lies somewhere between before and after. So the earliest
            // allowed timeout is measured from before and the latest from after.
            assertFalse(a.checkState(before + interval / 5 - 1))
            val timeout = after + interval / 5 + 1
            assertTrue(a.checkState(timeout))
            assertEquals(AdStatus.Timeout, a.status)
            assertFalse(a.checkState(timeout + interval))
            assertTrue(a.checkState(timeout + interval + 1))
            assertEquals(AdStatus.Idle, a.status)
        }
        fun failAndRequest(times: Int) {
            repeat(times) { a.onAdFailedToLoad("No Fill") }
            settle()
            // Long.MAX_VALUE passes any wait, taking a out of its error state so that updateStack
            // can request it again.
            a.checkState(Long.MAX_VALUE)
            before = System.currentTimeMillis()
            manager.updateStack()
            settle()
        }
        // An interval of 60000 times out 12000 ms after the request, and the agent is idle 60000
        // ms after that. One failure makes the interval 60000 + 60000/6 = 70000, and ten more
        // failures reach the 180000 cap.
        cycle(60_000)
        failAndRequest(1)
        cycle(70_000)
        failAndRequest(10)
        cycle(180_000)
        // There is one request per cycle: the first at enable and one from each failAndRequest,
        // while repeated failures request nothing.
        assertEquals(3, a.requests)
    }
}
