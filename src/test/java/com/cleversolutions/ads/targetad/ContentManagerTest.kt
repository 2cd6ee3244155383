/*
 * Tests the on-disk store of promoted apps behind TargetAdManager. It covers hit counts that
 * survive a reload and reset on a new day, installed apps being skipped, rotation of "any"
 * requests over apps ready for a type, and the code left by a refused content download.
 */
package com.cleversolutions.ads.targetad

import android.content.pm.PackageInfo
import com.cleversolutions.ads.AdType
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.newActivity
import com.cleversolutions.waitFor
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ContentManagerTest {

    private val logger = object : TargetAdLogReceiver {
        override fun ownLog(message: String) {}
    }

    private fun kit(alias: String) = TargetAdKit(alias, icon = "icon", title = alias)

    /**
     * Clearing the in-memory data first forces loadData to read the file, so the result shows what
     * was written to disk.
     */
    private fun reload(): ContentManager {
        TargetAdManager.contentData = null
        ContentManager.loadData()
        return TargetAdManager.contentData!!
    }

    @Before
    fun setUp() {
        CASWeakActivity.set(newActivity())
        // An empty store is written first, so every test starts from no saved apps.
        ContentManager().writeToDisk()
    }

    @Test
    fun hitsAreSavedAndResetOnNewDay() {
        val data = reload()
        TargetAdManager.prepareCache(kit("a"), AdType.Interstitial)
        data.data[0].hitsInter = 2
        data.writeToDisk()
        assertEquals(2, reload().data[0].hitsInter)

        TargetAdManager.contentData!!.run {
            // Moves the stored creation time back one day: 24 × 3600 × 1000 = 86,400,000 ms.
            createDate -= 24 * 3600 * 1000
            writeToDisk()
        }
        val today = reload()
        // A day-old store resets the hit count to -1 and ends with the same creation date the
        // first load had.
        assertEquals(-1, today.data[0].hitsInter)
        assertEquals(data.createDate, today.createDate)
    }

    @Test
    fun installedAppsAreSkipped() {
        reload()
        TargetAdManager.prepareCache(kit("saved.app"), AdType.Banner)
        TargetAdManager.contentData!!.writeToDisk()
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        listOf("saved.app", "new.app").forEach { pm.installPackage(PackageInfo().apply { packageName = it }) }
        reload()
        // Both the app saved before installation and the one first asked for afterwards report
        // "Already installed" as the reason.
        assertEquals("Already installed", TargetAdManager.findCache(kit("saved.app"), AdType.Banner, 3, logger).second)
        assertEquals("Already installed", TargetAdManager.findCache(kit("new.app"), AdType.Banner, 3, logger).second)
    }

    @Test
    fun anyRotatesThroughReadyApps() {
        reload()
        TargetAdManager.prepareCache(kit("a"), AdType.Interstitial)
        TargetAdManager.prepareCache(kit("b"), AdType.Banner)
        TargetAdManager.prepareCache(kit("c"), AdType.Interstitial)
        val picks = List(3) { TargetAdManager.findCache(TargetAdKit.getAny(), AdType.Interstitial, 7, logger).first?.alias }
        // "b" is prepared only for banners, so interstitial picks alternate between "a" and "c",
        // wrapping back to "a" on the third.
        assertEquals(listOf("a", "c", "a"), picks)
    }

    @Test
    fun serverErrorIsRetried() {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Every request is answered 503 with no body, the -1 length.
        server.createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
        server.start()
        val icon = CacheObject().apply { type = 1 }
        val url = "http://${server.address.hostString}:${server.address.port}/icon.png"
        ContentCacheLoadable(url, File.createTempFile("icon", ".png"), icon, logger).invoke()
        waitFor(what = "result") { icon.code != CacheObject.NOT_LOADED }
        server.stop(0)
        // The refused download ends as NETWORK_ERROR rather than staying NOT_LOADED.
        assertEquals(CacheObject.NETWORK_ERROR, icon.code)
    }
}
