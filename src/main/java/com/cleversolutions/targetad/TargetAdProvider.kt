/*
 * Connects an ad SDK to a mediation framework. initMain configures the shared TargetAdSdk
 * singleton with debug mode, demo mode and context, starts it, then reports success. Banner
 * requests build a TargetAdKit from the mediation info and register it with the SDK's agents
 * unless its suffix is "plug". Interstitial and rewarded requests each get a TargetAgent tagged
 * with the ad type.
 */
package com.cleversolutions.targetad

import androidx.annotation.Keep

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo

@Keep
class TargetAdProvider : MediationAdapter("PSVTarget") {

    override val requiredVersion: String
        get() = ""

    override val versionAndVerify: String
        get() = "2.1.4"

    override fun initMain() {
        // Debug mode is applied before start(), so the SDK starts with the current setting.
        onDebugModeChanged(settings.debugMode)
        TargetAdSdk.instance.run {
            setDemoMode(isDemoAdMode)
            setContext(contextService)
            start()
        }
        // Success is reported once start() returns; an exception from the SDK calls above
        // propagates before this line.
        onInitialized(true, "")
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        val kit = TargetAdKit.create(info)
        // A kit with an empty alias is rejected here, so no agent is created or registered for it.
        if (kit.alias.isEmpty()) throw Exception("Empty settings")
        // Placeholder "plug" kits are not registered with the SDK
        val isRegister = kit.suffix != "plug"
        if (isRegister) TargetAdSdk.instance.agents.register(kit, AdType.Banner)
        // The agent receives the registration flag along with the kit and label.
        return TargetBannerAgent(kit, info.label, isRegister)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent =
        TargetAgent(info, AdType.Interstitial)

    override fun initRewarded(info: MediationInfo): MediationAgent =
        TargetAgent(info, AdType.Rewarded)

    override fun onDebugModeChanged(debug: Boolean) {
        TargetAdSdk.instance.setDebugMode(debug)
    }

    override fun prepareSettings(info: MediationInfo) {
        // Not used
    }
}
