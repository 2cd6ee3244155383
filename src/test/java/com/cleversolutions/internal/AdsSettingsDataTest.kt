/*
 * Parses waterfall settings from JSON: provider fields, per-network settings given as a nested
 * JSON string, and default load modes. It also covers merging with older data, appending the
 * promotion network, and null for input that isn't JSON.
 */
package com.cleversolutions.internal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdsSettingsDataTest {

    @Test
    fun waterfallFromJson() {
        // Each provider's "settings" value is itself JSON text, read later through getString and
        // getInt.
        val data = AdsSettingsData.Builder().buildFromJson(
            """{"providers":[{"net":"AdMob","lvl":2,"settings":"{\"inter_AdUnit\":\"unit\",\"isInterVideo\":0}"},
              {"net":"Yandex","load_mode":1}],"interstitial":[1,0],"admob_app_id":"app"}"""
        )!!
        val admob = data.providers[0]
        assertEquals(2, admob.lvl)
        assertEquals("unit", admob.getString("inter_AdUnit", "default"))
        assertEquals(0, admob.getInt("isInterVideo", 1))
        // A provider without settings answers with the given default.
        assertEquals("default", data.providers[1].getString("inter_AdUnit", "default"))
        // The network's default load mode counts only where the data gives none
        admob.setLoadingModeDefault(3)
        data.providers[1].setLoadingModeDefault(3)
        assertEquals(3, admob.load_mode)
        assertEquals(1, data.providers[1].load_mode)
        assertEquals(listOf(1, 0), data.interstitial.toList())

        // New data keeps the app ids it lacks, and the promotion network is added once
        val next = AdsSettingsData.Builder().buildFromJson("""{"providers":[{"net":"Unity"}],"banner":[0]}""")!!
        next.overwrite(data, false)
        next.addTargetAdToEnd()
        next.addTargetAdToEnd()
        assertEquals("app", next.admob_app_id)
        assertEquals(listOf("Unity", "PSVTarget"), next.providers.map { it.net })
        // Appending PSVTarget at provider index 1 also adds it to the banner waterfall after index
        // 0.
        assertEquals(listOf(0, 1), next.banner.toList())
        // Malformed JSON yields null rather than throwing.
        assertNull(AdsSettingsData.Builder().buildFromJson("{not json"))
    }
}
