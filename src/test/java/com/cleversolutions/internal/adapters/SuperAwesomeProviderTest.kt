/*
 * Runs runNetwork with SuperAwesome as the only network: an interstitial is loaded, shown and
 * closed, then a banner is shown.
 */
package com.cleversolutions.internal.adapters

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdType
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SuperAwesomeProviderTest {

    @Test
    fun interstitialAndBannerThroughMediation() = runNetwork(AdNetwork.SuperAwesome, AdType.Interstitial)
}
