package com.cleversolutions.ads

import com.cleversolutions.basement.ApplicationPauseListener
import com.cleversolutions.basement.Event

/**
 * The mediation of one manager id: loads and shows every enabled ad type. Paused and resumed with
 * the activity unless the pause control is manual.
 */
interface MediationManager : ApplicationPauseListener {
    val managerID: String
    val isDemoAdMode: Boolean
    val settings: AdsSettings
    val onStatusChanged: Event<AdStatusListener>
    @Suppress("DEPRECATION")
    @Deprecated("This functionality will not be supported soon.")
    val onAdEnabledEvent: Event<AdEnabledListener>
    val onAdLoadEvent: Event<AdLoadCallback>
    var bannerSize: AdSize
    var enabledAdTypes: Int
    var enabledAds: Int

    fun hideBanner()
    fun show(type: AdType, callback: AdCallback?, network: AdNetwork?)
    fun show(type: AdType, callback: AdCallback?)
    fun show(type: AdType)
    fun isValidCallback(type: AdType, callback: AdCallback): Boolean
    fun isAdReady(type: AdType): Boolean
    fun getLastActiveMediation(type: AdType): String
    fun setEnabled(type: AdType, enabled: Boolean)
    fun isEnabled(type: AdType): Boolean
    fun isFullscreenAdVisible(): Boolean
    fun getMediationStatus(type: AdType): List<AdStatusHandler?>
    fun getMediationOrder(type: AdType): List<MediationInfo>
    fun setManualPauseControl(isManual: Boolean)
    fun disableAdTypes(types: Int)
    fun enableAdTypes(types: Int)
}
