/*
 * Checks where the mediation takes its waterfall from. With no app id, or when the server cannot
 * be reached, it uses the bundled settings file. When the server answers, it uses that answer, and
 * afterwards the stored copy of it. Stored settings are wiped before each test and pending work is
 * settled after it, so no test sees another test's data.
 */
package com.cleversolutions.internal

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.initializeWith
import com.cleversolutions.newActivity
import com.cleversolutions.startSettingsServer
import com.cleversolutions.settle
import com.cleversolutions.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsSourcesTest {

    @After
    fun settleSdk() = settle()

    @Before
    fun forgetStoredSettings() {
        // Without this, a copy stored by an earlier test would be used instead of the file or the
        // server.
        AdsSettingsImpl.sharedPreferences?.edit()?.clear()?.commit()
    }

    private fun order(manager: MediationManager) = manager.getMediationOrder(AdType.Interstitial).map { it.identifier }

    @Test
    fun settingsFileWithTargetAdAtTheEnd() {
        val manager = CAS.initialize(newActivity(), null, AdType.Interstitial.toFlag(), false)
        // The file lists every network; the expected order is enum order with PSVTarget moved from
        // its place to the end.
        val expected = AdNetwork.values().filter { it != AdNetwork.PSVTarget }.map { it.name } + "PSVTarget"
        waitFor(what = "waterfall") { order(manager) == expected }
        waitFor(what = "load") { manager.isAdReady(AdType.Interstitial) }
    }

    @Test
    fun serverSettingsAreStoredAndUsedAgain() {
        val json = """{"providers":[{"net":"Unity","identifier":"UnityInter"}],"interstitial":[0]}"""
        val server = startSettingsServer()
        server.putSettings("app1", json)
        val manager = CAS.initialize(newActivity(), "app1", AdType.Interstitial.toFlag(), false)
        waitFor(what = "remote waterfall") { order(manager) == listOf("UnityInter") }
        server.close()
        // The server's JSON is stored verbatim, and the second initialize below falls back on that
        // copy.
        assertEquals(json, AdsSettingsImpl.getPrefsString(AdsSettingsImpl.dataStorage))

        // The server is gone: the copy of the last hour is used
        val again = CAS.initialize(newActivity(), "app1", AdType.Interstitial.toFlag(), false)
        waitFor(what = "stored waterfall") { order(again) == listOf("UnityInter") }
    }

    @Test
    fun rebuiltWaterfallKeepsLoadedAds() {
        val manager = initializeWith(AdType.Interstitial.toFlag(), "AdMob")
        waitFor(what = "load") { manager.isAdReady(AdType.Interstitial) }
        // New settings rebuild the mediation, as a later answer of the server does
        var ready = false
        // The rebuild and the readiness check run together in one posted block, and settle waits
        // for that block before ready is asserted.
        CallHandler.post {
            (manager as MediationManagerImpl).invoke()
            ready = manager.isAdReady(AdType.Interstitial)
        }
        settle()
        assertTrue(ready)
    }

    @Test
    fun unreachableServerFallsBackToSettingsFile() {
        startSettingsServer().close()
        val manager = CAS.initialize(newActivity(), "app2", AdType.Interstitial.toFlag(), false)
        waitFor(what = "file waterfall") { order(manager).size == AdNetwork.values().size }
        // A failed fetch stores nothing, so the stored settings string stays empty.
        assertTrue(AdsSettingsImpl.getPrefsString(AdsSettingsImpl.dataStorage).isEmpty())
    }
}
