/*
 * Runs runNetwork with AdManager as the only network: a rewarded ad is loaded, shown and closed,
 * then a banner is shown.
 */
package com.cleversolutions.internal.adapters

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdType
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdManagerProviderTest {

    @Test
    fun rewardedAndBannerThroughMediation() = runNetwork(AdNetwork.AdManager, AdType.Rewarded)
}
