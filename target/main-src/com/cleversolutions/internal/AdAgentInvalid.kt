package com.cleversolutions.internal

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.mediation.AdAgent

internal class AdAgentInvalid(manager: AdBaseManager, index: Int, status: AdStatus, message: String)
    : AdAgent() {

    private val network: AdNetwork

    override fun getNetwork() = network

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

    override fun getView(): Any? = null

    /**
     * This agent can never request an ad.
     */
    override fun requestAd(): String = throw NotImplementedError("Invalid agent")

    override fun getVersionInfo() = "Invalid agent"

}
