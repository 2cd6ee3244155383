package com.cleversolutions.ads.mediation

import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.targetad.TargetAdException
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.ExecutionException

/**
 * Interface for connecting mediation providers to the [NetworkWrapper].
 */
interface AdProvider {

    /**
     * Verifies that the network is available and returns its version.
     */
    @Throws(
        ClassNotFoundException::class,
        IllegalAccessException::class,
        NoSuchFieldException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    fun getVersionAndVerify(): String

    /**
     * Called to prepare the network settings before initialization.
     * @param info mediation info of the network.
     * @param wrapper target NetworkWrapper class.
     */
    fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper)

    /**
     * Called to inform you that initialization of your code has started
     * @param wrapper target NetworkWrapper class.
     */
    @Throws(ExecutionException::class)
    fun initMain(wrapper: NetworkWrapper)

    /**
     * Banners need an AdBannerAgent for the refresh countdown and size checks; interstitial and
     * rewarded use a plain AdAgent.
     */
    @Throws(TargetAdException::class, IOException::class)
    fun initBanner(info: MediationInfo): AdBannerAgent
    @Throws(TargetAdException::class, IOException::class)
    fun initInterstitial(info: MediationInfo): AdAgent
    @Throws(TargetAdException::class, IOException::class)
    fun initRewarded(info: MediationInfo): AdAgent
}
