/*
 * Plugs the AdColony SDK into the mediation layer. prepareSettings collects the app ID and every
 * zone ID from each MediationInfo, and initMain then configures AdColony once with that ID and all
 * collected zones, and subscribes to consent changes and rewards. Each agent wraps a single zone.
 * Banners use BannerAgent, while interstitial and rewarded ads share InterstitialAgent. Each agent
 * owns a listener that forwards AdColony callbacks only when the callback's zone ID equals the
 * agent's zone, so many agents can share one SDK without crossing events. Rewarded agents are also
 * kept in a map keyed by zone, so the single reward callback can reach the right one.
 */
package com.cleversolutions.internal.adapters

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdSize
import com.adcolony.sdk.AdColonyAdView
import com.adcolony.sdk.AdColonyAdViewListener
import com.adcolony.sdk.AdColonyAppOptions
import com.adcolony.sdk.AdColonyInterstitial
import com.adcolony.sdk.AdColonyInterstitialListener
import com.adcolony.sdk.AdColonyReward
import com.adcolony.sdk.AdColonyRewardListener
import com.adcolony.sdk.AdColonyZone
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

class AdColonyProvider : AdProvider, AdsSettings.OptionsListener, AdColonyRewardListener {

    /**
     * The init methods read keys spelled like these fields through getString. An empty string
     * means the zone is not configured and is not added to allZones.
     */
    private data class AdColonyParams(
        var appId: String = "",
        var banner_Id: String = "",
        var inter_Id: String = "",
        var reward_Id: String = ""
    )

    /**
     * Fallback values for parse and getString. When appId equals this app ID, createAppOptions
     * turns test mode on.
     */
    private val demoApp = AdColonyParams(
        appId = "app185a7e71e1714831a49ec7",
        banner_Id = "vz785bc8d42d9c43fdaf",
        inter_Id = "vz06e8c32a037749699e7050",
        reward_Id = "vz1fd5a8b2bf6841a0a4b826"
    )
    /**
     * Union of zone IDs across every prepareSettings call. The HashSet drops duplicates, so each
     * zone is passed to configure once.
     */
    private val allZones = HashSet<String>()
    /**
     * Filled by the first prepareSettings call that yields a non-empty ID. Later calls do not
     * replace it.
     */
    private var appId = ""

    override fun getVersionAndVerify(): String {
        // Reads the implementation version from the package that holds the AdColony class.
        return Class.forName("com.adcolony.sdk.AdColony").`package`!!.implementationVersion as String
    }

    override fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper) {
        val params = info.parse(AdColonyParams::class.java, demoApp)
        if (params.banner_Id.isNotEmpty()) allZones.add(params.banner_Id)
        if (params.inter_Id.isNotEmpty()) allZones.add(params.inter_Id)
        if (params.reward_Id.isNotEmpty()) allZones.add(params.reward_Id)
        // The first non-empty app ID wins. For example, calls carrying "A" then "B" leave appId as
        // "A". An empty parsed ID leaves the field empty, so a later call can still set it.
        if (appId.isEmpty()) {
            appId = params.appId
        }
    }

    /**
     * Runs after prepareSettings has filled appId and allZones. Each guard reports failure and
     * returns before the SDK is touched.
     */
    override fun initMain(wrapper: NetworkWrapper) {
        if (appId.isEmpty()) {
            wrapper.onInitialized(false, "App ID Not found")
            return
        }
        if (allZones.isEmpty()) {
            wrapper.onInitialized(false, "Have no zones")
            return
        }
        // Registering here makes onConsentChanged run when the consent setting changes later.
        wrapper.settings.optionChangedEvent.add(this)
        val appOptions = createAppOptions(
            wrapper.settings.consent,
            wrapper.manager.isDemoAdMode
        )
        // configure takes the current activity from CASWeakActivity and every collected zone as
        // varargs.
        AdColony.configure(
            CASWeakActivity.instance!!.get(),
            appOptions,
            appId,
            *allZones.toTypedArray()
        )
        AdColony.setRewardListener(this)
        // The initialization result is reported later, not from this method.
        wrapper.onInitializeDelayed()
    }

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        return BannerAgent(info.getString("banner_Id", demoApp.banner_Id))
    }

    override fun initInterstitial(info: MediationInfo): AdAgent {
        return InterstitialAgent(info.getString("inter_Id", demoApp.inter_Id), false)
    }

    override fun initRewarded(info: MediationInfo): AdAgent {
        val rewardId = info.getString("reward_Id", demoApp.reward_Id)
        // onReward finds the agent by zone ID, so each rewarded zone may have only one agent. A
        // second request for the same zone throws.
        if (rewardedAgents.containsKey(rewardId)) throw Exception("Placement already exist")
        val agent = InterstitialAgent(rewardId, true)
        rewardedAgents[rewardId] = agent
        return agent
    }

    private val rewardedAgents = LinkedHashMap<String, InterstitialAgent>()

    /**
     * Reuses the options already held by the SDK and changes only the consent string. If none
     * exist, it builds fresh ones with the demo mode flag false, so test mode then depends only on
     * the app ID.
     */
    override fun onConsentChanged(consent: Boolean) {
        var appOptions = AdColony.getAppOptions()
        if (appOptions == null) {
            appOptions = createAppOptions(consent, false)
        } else {
            appOptions.setGDPRConsentString(if (consent) "1" else "0")
        }
        AdColony.setAppOptions(appOptions)
    }

    private fun createAppOptions(consent: Boolean, testMode: Boolean): AdColonyAppOptions {
        return AdColonyAppOptions().apply {
            // Test mode is on in demo ad mode or when the configured app ID is the demo one.
            setTestModeEnabled(testMode || appId == demoApp.appId)
            setGDPRRequired(true)
            setGDPRConsentString(if (consent) "1" else "0")
            setKeepScreenOn(true)
        }
    }

    override fun onReward(reward: AdColonyReward?) {
        // A null reward or a zone with no rewarded agent finds nothing, and the call does nothing.
        rewardedAgents[reward?.zoneID]?.onAdCompleted()
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {}
    override fun onNativeDebugChanged(debug: Boolean) {}

    private class BannerAgent(val zone: String) : AdBannerAgent(true) {

        private var view: AdColonyAdView? = null
        private val listener = BannerListener(this)

        init {
            if (zone.isEmpty()) throw Exception("Empty zone")
        }

        override fun getView(): AdColonyAdView? = view
        fun setView(view: AdColonyAdView?) {
            this.view = view
        }

        /**
         * SmartBanner is refused with an error message. A banner that is already ready is reported
         * loaded without a new request. Otherwise the size is stored as loadedSize and a view of
         * the same width and height is requested. A false return from requestAdView reports a
         * failure at once, while a true return waits for BannerListener.
         */
        override fun requestAd(): String? {
            val size = size
            if (size == AdSize.SmartBanner)
                return "Not Supported Size"
            if (isAdReady()) {
                onAdLoaded()
                return null
            }

            loadedSize = size
            if (!AdColony.requestAdView(
                    zone,
                    listener,
                    AdColonyAdSize(size.w, size.h)
                )
            ) {
                onAdFailedToLoad("Failed request")
            }
            return super.requestAd()
        }

        override fun getNetwork(): AdNetwork = AdNetwork.AdColony
        override fun getVersionInfo(): String = AdColony.getSDKVersion()

        /**
         * Dropping the current view on refresh makes the next request build a new one.
         */
        override fun onRefreshed() {
            disposeAd()
        }

        /**
         * The SDK view is destroyed before the reference is cleared, then base cleanup runs.
         */
        override fun disposeAd() {
            getView()?.destroy()
            setView(null)
            super.disposeAd()
        }

    }

    /**
     * Every callback except onClicked acts only for the agent's own zone. Leaving the application
     * is what counts as a click, while onClicked only logs.
     */
    private class BannerListener(val agent: BannerAgent) : AdColonyAdViewListener() {

        override fun onLeftApplication(ad: AdColonyAdView?) {
            if (agent.zone == ad?.zoneId) agent.onAdClicked()
        }

        override fun onRequestNotFilled(zone: AdColonyZone?) {
            if (agent.zone == zone?.zoneID) {
                agent.setView(null)
                agent.onAdFailedToLoad("No Fill")
            }
        }

        override fun onClicked(ad: AdColonyAdView?) {
            agent.log("On Ad Clicked event")
        }

        override fun onClosed(ad: AdColonyAdView?) {
            if (agent.zone == ad?.zoneId) agent.onAdClosed()
        }

        override fun onOpened(ad: AdColonyAdView?) {
            if (agent.zone == ad?.zoneId) agent.onAdShown()
        }

        /**
         * The view is stored before onAdLoaded, so getView already returns it when load handlers
         * run.
         */
        override fun onRequestFilled(ad: AdColonyAdView?) {
            if (agent.zone == ad?.zoneId) {
                agent.setView(ad)
                agent.onAdLoaded()
            }
        }
    }

    /**
     * handleReward is true only for agents made by initRewarded and requires the zone to be
     * configured for rewards.
     */
    private class InterstitialAgent(val zone: String, val handleReward: Boolean) : AdAgent() {

        private var view: AdColonyInterstitial? = null
        private val listener = InterstitialListener(this)

        init {
            if (zone.isEmpty()) throw Exception("Empty zone")
        }

        override fun getView(): AdColonyInterstitial? = view
        fun setView(view: AdColonyInterstitial?) {
            this.view = view
        }

        /**
         * An ad also needs a network connection, as reported by CallHandler, to count as ready.
         */
        override fun isAdReady(): Boolean {
            return super.isAdReady() && CallHandler.isNetworkConnected()
        }

        /**
         * Counts as cached only while an interstitial object is held.
         */
        override fun isAdCached() = getView() != null && super.isAdCached()

        /**
         * Validates the zone before requesting. A missing zone, a disabled zone, and a
         * non-rewarded zone for a rewarded agent each fail with their own message. It always
         * returns null, and the outcome arrives through onAdFailedToLoad or InterstitialListener.
         */
        override fun requestAd(): String? {
            val zone = AdColony.getZone(this.zone)
            when {
                zone == null -> {
                    onAdFailedToLoad("Invalid zone is Null")
                }
                !zone.isValid -> {
                    onAdFailedToLoad("Invalid zone is disabled", 5f)
                }
                handleReward && !zone.isRewarded -> {
                    onAdFailedToLoad("Zone is not configured to receive rewards.", 180f)
                }
                else -> {
                    if (!AdColony.requestInterstitial(this.zone, listener)) {
                        onAdFailedToLoad("Failed request")
                    }
                }
            }
            return null
        }

        override fun getNetwork(): AdNetwork = AdNetwork.AdColony
        override fun getVersionInfo(): String = AdColony.getSDKVersion()

        override fun showAd() {
            getView()!!.show()
        }

        override fun disposeAd() {
            getView()?.destroy()
            setView(null)
            super.disposeAd()
        }

    }

    /**
     * Mirrors BannerListener with the same zone filtering, and adds handling for expiring content.
     */
    private class InterstitialListener(val agent: InterstitialAgent) :
        AdColonyInterstitialListener() {

        override fun onLeftApplication(ad: AdColonyInterstitial?) {
            if (agent.zone == ad?.zoneID) agent.onAdClicked()
        }

        override fun onRequestNotFilled(zone: AdColonyZone?) {
            if (agent.zone == zone?.zoneID) {
                agent.setView(null)
                agent.onAdFailedToLoad("No Fill")
            }
        }

        override fun onClicked(ad: AdColonyInterstitial?) {
            agent.log("On Ad Clicked event")
        }

        override fun onClosed(ad: AdColonyInterstitial?) {
            if (agent.zone == ad?.zoneID) agent.onAdClosed()
        }

        override fun onOpened(ad: AdColonyInterstitial?) {
            if (agent.zone == ad?.zoneID) agent.onAdShown()
        }

        /**
         * Expiring content clears the held interstitial and is reported as a failed load, so
         * isAdCached turns false.
         */
        override fun onExpiring(ad: AdColonyInterstitial?) {
            if (agent.zone == ad?.zoneID) {
                agent.setView(null)
                agent.onAdFailedToLoad("Content expiring", 0.5f)
            }
        }

        override fun onRequestFilled(ad: AdColonyInterstitial?) {
            if (agent.zone == ad?.zoneID) {
                agent.setView(ad)
                agent.onAdLoaded()
            }
        }

    }

}
