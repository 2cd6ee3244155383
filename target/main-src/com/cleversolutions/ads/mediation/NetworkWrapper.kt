package com.cleversolutions.ads.mediation

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationManager

/**
 * What a network's [AdProvider] sees of the mediation: its settings, the app ids and the init report.
 */
interface NetworkWrapper {
    val manager: MediationManager
    val settings: AdsSettings

    fun findAppIDForNetwork(network: AdNetwork): String?
    fun setAppIdForNetwork(network: AdNetwork, networkID: String)
    fun log(message: String)
    fun warning(message: String)

    /**
     * The network reports the end of its initialization.
     */
    fun onInitialized(success: Boolean, message: String = "")

    /**
     * The network has no init callback: it counts as initialized after a short delay.
     */
    fun onInitializeDelayed()
    fun onInitializeDelayed(delay: Long)
}
