/*
 * Checks that a promoted banner whose icon URL finds no file fails its load with the error "No
 * Fill Icon Invalid".
 */
package com.cleversolutions.ads.targetad

import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdType
import com.cleversolutions.initializeWith
import com.cleversolutions.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TargetContentMissingTest {

    @Test
    fun missingIconFailsTheLoad() {
        val kit = contentKit("icon", "promo")
        // Keeps the host but points the icon at a file it never wrote.
        kit.put("icon", kit.getString("icon").replace("icon.png", "missing.png"))
        val manager = initializeWith(AdType.Banner.toFlag(), "PSVTarget", settings = kit.toString())
        // Index 0 is the only network in the banner waterfall.
        waitFor(what = "load failure") { manager.getMediationStatus(AdType.Banner).getOrNull(0)?.status == AdStatus.Error }
        assertEquals("No Fill Icon Invalid", manager.getMediationStatus(AdType.Banner)[0]!!.error)
    }
}
