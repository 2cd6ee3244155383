/*
 * Connects the IronSource SDK to the mediation AdProvider contract. Interstitial and rewarded ads
 * use IronSource's demand-only API keyed by instance id, and banners use the regular banner API
 * through a single agent. The provider is registered as the SDK's demand-only listener, so
 * fullscreen callbacks arrive here and are routed by id, through interAgents and rewardedAgents,
 * to the agent made in initInterstitial or initRewarded. prepareSettings may seed the app id, and
 * initMain starts the SDK; initBanner needs appID and the current activity. Activity pause and
 * resume are forwarded to the SDK through lifecycle callbacks registered in initMain.
 */
package com.cleversolutions.internal.adapters

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.ads.mediation.AdProvider
import com.cleversolutions.ads.mediation.NetworkWrapper
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.logException
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.integration.IntegrationHelper
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.BannerListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.utils.IronSourceUtils

/**
 * Implements both demand-only listener interfaces, so one object receives every fullscreen event
 * and the id each callback carries picks the agent.
 */
class IronSourceProvider : AdProvider, AdsSettings.OptionsListener,
    ISDemandOnlyInterstitialListener, ISDemandOnlyRewardedVideoListener,
    Application.ActivityLifecycleCallbacks {

    // Resolved by reflection so a missing SDK fails here instead of at first use
    override fun getVersionAndVerify(): String =
        Class.forName("com.ironsource.mediationsdk.utils.IronSourceUtils")
            .getMethod("getSDKVersion")
            .invoke(null) as String

    /**
     * Set by prepareSettings when the wrapper had no id, then overwritten by initMain with the
     * wrapper's value; initBanner passes it to BannerAgent, so it is still empty if initBanner
     * runs before either.
     */
    private var appID: String = ""

    /**
     * At most one banner agent exists per provider; initBanner throws once this is set.
     */
    private var bannerAgent: BannerAgent? = null
    /**
     * Keyed by the instance id from the mediation info; a callback whose id is not in the map
     * reaches no agent.
     */
    private val interAgents = mutableMapOf<String, InterstitialAgent>()
    private val rewardedAgents = mutableMapOf<String, RewardedAgent>()

    /**
     * Writes an id only when the wrapper has none, so an id already set for IronSource wins over
     * the one in info.
     */
    override fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper) {
        if (wrapper.findAppIDForNetwork(AdNetwork.IronSource).isNullOrEmpty()) {
            appID = info.getString("appId", "b4c9de3d")
            wrapper.setAppIdForNetwork(AdNetwork.IronSource, appID)
        }
    }

    override fun initMain(wrapper: NetworkWrapper) {
        val id = wrapper.findAppIDForNetwork(AdNetwork.IronSource)
        // Reports failure and returns early, so no listener, lifecycle hook or option listener is
        // registered in that case.
        if (id.isNullOrEmpty()) {
            wrapper.onInitialized(false, "Empty App ID")
            return
        }
        appID = id

        val activity = CASWeakActivity.instance!!.get()!!
        // Registering on the Application makes pause and resume of every later activity reach
        // onActivityPaused and onActivityResumed.
        activity.application.registerActivityLifecycleCallbacks(this)

        // The listeners are set first, so any callback raised once initialization begins already
        // targets this provider.
        IronSource.setISDemandOnlyInterstitialListener(this)
        IronSource.setISDemandOnlyRewardedVideoListener(this)
        // Only the interstitial and rewarded units start here in demand-only mode; the banner unit
        // is initialized separately when BannerAgent is built.
        IronSource.initISDemandOnly(
            activity,
            id,
            IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO
        )

        // Applies the current consent and debug values once; the option listener added below keeps
        // them in step afterwards.
        onConsentChanged(wrapper.settings.consent)
        onNativeDebugChanged(wrapper.settings.debugMode)

        wrapper.settings.optionChangedEvent.add(this)

        // Completion is reported through onInitializeDelayed with 2000L, not from an SDK init
        // callback.
        wrapper.onInitializeDelayed(2000L)
    }

    override fun onConsentChanged(consent: Boolean) {
        IronSource.setConsent(consent)
    }

    /**
     * Muting has no SDK call here, so the option is accepted and ignored.
     */
    override fun onMuteAdSoundsChanged(muted: Boolean) {
    }

    override fun onNativeDebugChanged(debug: Boolean) {
        IronSource.setAdaptersDebug(debug)
        // Integration validation runs only when debug is switched on, and it receives whatever the
        // weak activity reference holds, possibly null.
        if (debug) {
            IntegrationHelper.validateIntegration(CASWeakActivity.instance?.get())
        }
    }

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        if (bannerAgent != null) throw Exception("Already exist")
        // A missing or unreadable banner_Placement becomes an empty placement id, because any
        // Throwable from getString is swallowed.
        val placementId = try {
            info.getString("banner_Placement", "")
        } catch (e: Throwable) {
            ""
        }
        return BannerAgent(placementId, appID, CASWeakActivity.instance!!.get())
            .also { bannerAgent = it }
    }

    override fun initInterstitial(info: MediationInfo): AdAgent {
        // A missing inter_Id defaults to "0"; registering the same id twice throws, so each id
        // maps to exactly one agent.
        val id = info.getString("inter_Id", "0")
        if (id in interAgents) throw Exception("ID $id already exist")
        return InterstitialAgent(id).also { interAgents[id] = it }
    }

    override fun initRewarded(info: MediationInfo): AdAgent {
        // Same rule as interstitials: a missing reward_Id defaults to "0" and a repeated id
        // throws.
        val id = info.getString("reward_Id", "0")
        if (id in rewardedAgents) throw Exception("ID $id already exist")
        return RewardedAgent(id).also { rewardedAgents[id] = it }
    }

    /**
     * Maps the SDK error code to the agent's failure call. For example, code 606 gives "No Fill"
     * and 520 gives "No Internet". Codes 527/506 and 600 keep the SDK message and add a second
     * argument of 120f or 10f. A null error goes to the else branch with a null message.
     */
    private fun onAdLoadFailed(agent: AdAgent, error: IronSourceError?) {
        when (error?.errorCode) {
            509, 510, 606, 610, 1004 -> agent.onAdFailedToLoad("No Fill")
            // error is non-null here because a null error has a null errorCode, which matches no
            // number.
            527, 506 -> agent.onAdFailedToLoad(error!!.errorMessage, 120f)
            520 -> agent.onAdFailedToLoad("No Internet")
            600 -> agent.onAdFailedToLoad(error!!.errorMessage, 10f)
            else -> agent.onAdFailedToLoad(error?.errorMessage)
        }
    }

    private inner class BannerAgent(
        val placementId: String,
        appID: String,
        activity: Activity?
    ) : AdBannerAgent(false), BannerListener {
        /**
         * Width of the last requested banner; a later request with the same width and a ready ad
         * reports loaded without reloading.
         */
        private var loadedWidth = 0
        private var bannerView: IronSourceBannerLayout? = null

        /**
         * Building the agent initializes IronSource's banner unit with the provider's app id.
         */
        init {
            IronSource.init(activity, appID, IronSource.AD_UNIT.BANNER)
        }

        override fun getView(): IronSourceBannerLayout? = bannerView

        fun setView(view: IronSourceBannerLayout?) {
            bannerView = view
        }

        override fun requestAd(): String? {
            // SmartBanner and heights under 50 return "NotSupportedSize". A 728x90 request builds
            // ISBannerSize(728, 50), and width 320 uses ISBannerSize.BANNER, so the loaded height
            // is always 50.
            if (size != AdSize.SmartBanner && size.h >= 50) {
                loadedSize = size
                if (size.w == loadedWidth) {
                    if (isAdReady()) {
                        onAdLoaded()
                        return null
                    }
                }
                loadedWidth = size.w
                val bannerSize = if (size.w == 320) ISBannerSize.BANNER
                else ISBannerSize(size.w, 50)
                // The previous layout is destroyed before a new one is made; a destroy failure is
                // only logged and the reload goes on.
                if (getView() != null) {
                    try {
                        IronSource.destroyBanner(getView())
                    } catch (e: Throwable) {
                        e.logException(tag = "IronSource banner destroy previous")
                    }
                }
                val newView = IronSource.createBanner(CASWeakActivity.instance?.get(), bannerSize)
                // The listener is attached before loadBanner so the load result reaches this
                // agent.
                newView.setBannerListener(this)
                setView(newView)
                IronSource.loadBanner(getView(), placementId)
                return super.requestAd()
            }
            return "NotSupportedSize"
        }

        override fun getNetwork() = AdNetwork.IronSource

        override fun getVersionInfo(): String = IronSourceUtils.getSDKVersion()

        override fun disposeAd() {
            // The view is cleared after it is destroyed, so a later requestAd does not destroy it
            // again.
            if (getView() != null) {
                IronSource.destroyBanner(getView())
                setView(null)
            }
            super.disposeAd()
        }

        // Banners Listener

        override fun onBannerAdClicked() {
            onAdClicked()
        }

        override fun onBannerAdLoadFailed(error: IronSourceError?) {
            onAdLoadFailed(this, error)
        }

        override fun onBannerAdLoaded() {
            onAdLoaded()
        }

        /**
         * These screen events are only logged and are not reported to the agent as clicks or
         * closes.
         */
        override fun onBannerAdLeftApplication() {
            log("AdLeftApplication")
        }

        override fun onBannerAdScreenDismissed() {
            log("ScreenDismissed")
        }

        override fun onBannerAdScreenPresented() {
            log("ScreenPresented")
        }
    }

    /**
     * Base for the demand-only agents. An empty id throws at construction, and readiness here is
     * only network connectivity, which each subclass combines with the SDK's own ready check.
     */
    private abstract class FullscreenAgent(val id: String) : AdAgent() {
        init {
            if (id.isEmpty()) throw Exception("Empty id")
        }

        override fun getNetwork() = AdNetwork.IronSource

        override fun getVersionInfo(): String = IronSourceUtils.getSDKVersion()

        override fun getView(): Any? = null
        override fun isAdReady() = CallHandler.isNetworkConnected()
    }

    private class InterstitialAgent(id: String) : FullscreenAgent(id) {

        override fun showAd() {
            IronSource.showISDemandOnlyInterstitial(id)
        }

        override fun isAdReady(): Boolean {
            // Ready only when the SDK reports this instance ready and the device is connected.
            return IronSource.isISDemandOnlyInterstitialReady(id) && super.isAdReady()
        }

        override fun requestAd(): String? {
            // Returns null at once; the outcome arrives later through onInterstitialAdReady or
            // onInterstitialAdLoadFailed on the provider.
            IronSource.loadISDemandOnlyInterstitial(id)
            return null
        }
    }

    private class RewardedAgent(id: String) : FullscreenAgent(id) {

        override fun showAd() {
            IronSource.showISDemandOnlyRewardedVideo(id)
        }

        override fun isAdReady(): Boolean {
            return IronSource.isISDemandOnlyRewardedVideoAvailable(id) && super.isAdReady()
        }

        override fun requestAd(): String? {
            // The result comes back through onRewardedVideoAdLoadSuccess or
            // onRewardedVideoAdLoadFailed.
            IronSource.loadISDemandOnlyRewardedVideo(id)
            return null
        }

    }

    override fun onInterstitialAdLoadFailed(id: String?, error: IronSourceError?) {
        // A null id or an unknown id matches no agent, so the callback is dropped.
        interAgents[id]?.let { onAdLoadFailed(it, error) }
    }

    override fun onInterstitialAdClosed(id: String?) {
        interAgents[id]?.onAdClosed()
    }

    override fun onInterstitialAdShowFailed(id: String?, error: IronSourceError?) {
        // A failed show is logged as a warning and then reported as a close, taking the same path
        // as onInterstitialAdClosed.
        interAgents[id]?.let {
            it.warning("Show Failed " + error?.errorMessage)
            it.onAdClosed()
        }
    }

    override fun onInterstitialAdClicked(id: String?) {
        interAgents[id]?.onAdClicked()
    }

    override fun onInterstitialAdReady(id: String?) {
        interAgents[id]?.onAdLoaded()
    }

    override fun onInterstitialAdOpened(id: String?) {
        interAgents[id]?.onAdShown()
    }

    override fun onRewardedVideoAdClosed(id: String?) {
        rewardedAgents[id]?.onAdClosed()
    }

    override fun onRewardedVideoAdLoadFailed(id: String?, error: IronSourceError?) {
        rewardedAgents[id]?.let { onAdLoadFailed(it, error) }
    }

    override fun onRewardedVideoAdClicked(id: String?) {
        rewardedAgents[id]?.onAdClicked()
    }

    override fun onRewardedVideoAdRewarded(id: String?) {
        // The SDK's reward event is reported to the agent as completion.
        rewardedAgents[id]?.onAdCompleted()
    }

    override fun onRewardedVideoAdLoadSuccess(id: String?) {
        rewardedAgents[id]?.onAdLoaded()
    }

    override fun onRewardedVideoAdOpened(id: String?) {
        rewardedAgents[id]?.onAdShown()
    }

    override fun onRewardedVideoAdShowFailed(id: String?, error: IronSourceError?) {
        rewardedAgents[id]?.let {
            it.warning("Show Failed " + error?.errorMessage)
            it.onAdClosed()
        }
    }

    // Activity lifecycle forwarded to the SDK

    override fun onActivityPaused(activity: Activity) {
        // Activities whose localClassName starts with the IronSource SDK package are skipped; any
        // exception is logged and not thrown out of the lifecycle callback.
        try {
            if (!activity.localClassName.startsWith("com.ironsource.sdk."))
                IronSource.onPause(activity)
        } catch (e: Throwable) {
            e.logException(tag = "IronSource")
        }
    }

    override fun onActivityResumed(activity: Activity) {
        try {
            if (!activity.localClassName.startsWith("com.ironsource.sdk."))
                IronSource.onResume(activity)
        } catch (e: Throwable) {
            e.logException(tag = "IronSource")
        }
    }

    /**
     * The remaining lifecycle events need no SDK call.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

}
