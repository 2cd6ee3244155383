package com.cleversolutions

import android.app.Activity
import android.os.Looper
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.internal.AdsSettingsImpl
import com.cleversolutions.stubs.LocalServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.nio.file.Files
import java.time.Duration
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs the main looper and moves the clock on until the condition holds; the SDK's own threads run
 * meanwhile and see the same clock.
 */
fun waitFor(timeoutMillis: Long = 15_000, what: String = "condition", stepMillis: Long = 50, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis))
        if (condition()) return
        Thread.sleep(5)
    }
    fail("Timed out waiting for $what")
}

/**
 * Waits until the SDK's thread has run what it was given, its short delays (such as a network's
 * init after 500 ms) included, so that no task of this test waits for a main looper that the next
 * test clears.
 */
fun settle() {
    val done = AtomicBoolean()
    CallHandler.post(1000) { done.set(true) }
    waitFor(40_000, "the SDK's thread") { done.get() }
}

fun newActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/**
 * A settings server on this machine, with the SDK pointed at it.
 */
fun startSettingsServer(): LocalServer {
    val server = LocalServer(Files.createTempDirectory("cas-server").toFile())
    System.setProperty("cas.settings.root", server.root)
    return server
}

/**
 * Starts the mediation with a waterfall of the given networks, served by a local settings server,
 * with [settings] as the networks' own settings JSON; [blocked] networks are listed but blocked.
 */
fun initializeWith(types: Int, vararg nets: String, settings: String = "", blocked: Boolean = false): MediationManager {
    val providers = JSONArray()
    nets.forEach { providers.put(JSONObject().put("net", it).put("identifier", it).put("settings", settings).put("blocked", blocked)) }
    val order = JSONArray(nets.indices.toList())
    val json = JSONObject().put("providers", providers)
        .put("banner", order).put("interstitial", order).put("rewarded", order)
    val id = "test" + nets.joinToString("")
    // The SDK keeps the last settings of any id for an hour
    AdsSettingsImpl.sharedPreferences?.edit()?.clear()?.commit()
    startSettingsServer().putSettings(id, json.toString())
    return CAS.initialize(newActivity(), id, types, false)
}

/**
 * Records every callback as a word, with the shown ad.
 */
open class RecordingCallback : AdCallback, AdLoadCallback {
    val events: MutableList<String> = Collections.synchronizedList(ArrayList())
    @Volatile
    var shownAd: AdStatusHandler? = null

    override fun onShown(ad: AdStatusHandler) {
        shownAd = ad
        events += "shown"
    }

    override fun onShowFailed(message: String) {
        events += "failed:$message"
    }

    override fun onClicked() {
        events += "clicked"
    }

    override fun onComplete() {
        events += "complete"
    }

    override fun onClosed() {
        events += "closed"
    }

    override fun onAdLoaded(type: AdType) {
        events += "loaded:$type"
    }

    override fun onAdFailedToLoad(type: AdType, error: String?) {
        events += "loadFailed:$type:$error"
    }
}
