package com.cleversolutions.internal

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.AdAgent

internal class RewardedManager(
    settings: IntArray,
    providers: Array<MediationInfoData>,
    parent: MediationManagerImpl?,
    source: AdBaseManager?
) : InterstitialManager(AdType.Rewarded, settings, providers, parent, source) {
    /**
     * Built with no settings, no providers, no parent and no source.
     */
    constructor() : this(IntArray(0), arrayOf(), null, null)

    override fun onCompleted(handler: AdAgent) {
        super.onCompleted(handler)
        // The "Reward" event is logged only after the base completion handling returns.
        analyticsLog("Reward", handler.index)
    }
}
