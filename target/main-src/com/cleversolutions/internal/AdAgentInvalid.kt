package com.cleversolutions.internal

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.mediation.AdAgent

internal class AdAgentInvalid(manager: AdBaseManager, index: Int, status: AdStatus, message: String)
    : AdAgent() {

    override val network: AdNetwork

    /**
     * The agent registers itself in manager.status before the network is resolved. valueOf throws
     * if net names no AdNetwork constant.
     */
    init {
        currStatus = status
        this.message = message
        this.index = index
        initManager(manager)
        manager.status[index] = this
        network = AdNetwork.valueOf(manager.mediationInfos[index].net)
        manager.parent?.changeAdStatus(this)
    }

    override fun showAd() {}

    override val view: Any? = null

    /**
     * This agent can never request an ad.
     */
    override fun requestAd(): String = throw NotImplementedError("Invalid agent")

    override val versionInfo: String
        get() = "Invalid agent"

}
