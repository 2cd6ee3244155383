/*
 * Starts AppLovin and AdMob and checks that a change to the shared CAS settings reaches each
 * network SDK at once, with no wait after the change.
 */
package com.cleversolutions.internal

import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.initializeWith
import com.cleversolutions.waitFor
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OptionsReachNetworksTest {

    /**
     * Reads a private field by reflection. getDeclaredField looks only at the runtime class
     * itself, so a field inherited from a superclass throws NoSuchFieldException.
     */
    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    /**
     * An option change reaches AppLovin through its options listener, a filter change reaches AdMob
     * through its filter listener, once the networks are initialized.
     */
    @Test
    fun mutedSoundsAndChildrenReachTheNetworks() {
        val manager = initializeWith(AdType.Interstitial.toFlag(), "AppLovin", "AdMob") as MediationManagerImpl
        // The SDK objects are read only after every network has finished initializing and reports
        // Idle.
        waitFor(what = "networks") { manager.networks?.values?.all { it.state == AdStatus.Idle } == true }
        val appLovin = manager.networks!!["AppLovin"]!!.provider!!.field("sdk") as AppLovinSdk
        assertFalse(appLovin.settings.isMuted)
        val settings = CAS.getSettings()
        settings.mutedAdSounds = true
        assertTrue(appLovin.settings.isMuted)

        // A lambda, so that each call reads the request configuration MobileAds holds at that
        // moment rather than one captured before the change.
        val childTag = { MobileAds.getRequestConfiguration().field("tagForChildDirectedTreatment") }
        assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED, childTag())
        settings.isTaggedForChildren = true
        assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE, childTag())
    }
}
