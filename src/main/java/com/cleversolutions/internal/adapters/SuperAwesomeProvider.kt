/*
 * Connects the SuperAwesome SDK to the mediation layer by producing banner, interstitial and
 * rewarded agents. Interstitial and video events arrive through one static listener per SDK class,
 * which is this provider, so each agent is kept in a map keyed by its zone and onEvent forwards to
 * whichever agents match the event's placement. Banners take a different route: each BannerAgent
 * creates its own SABannerAd and receives that view's events itself. initMain must register those
 * static listeners before the interstitial agents load, or their callbacks are never delivered.
 */
package com.cleversolutions.internal.adapters

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.LoadingNetMode
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.ads.mediation.AdProvider
import com.cleversolutions.ads.mediation.NetworkWrapper
import com.cleversolutions.basement.CASWeakActivity

import tv.superawesome.lib.sautils.SAUtils
import tv.superawesome.sdk.publisher.AwesomeAds
import tv.superawesome.sdk.publisher.SABannerAd
import tv.superawesome.sdk.publisher.SAEvent
import tv.superawesome.sdk.publisher.SAInterface
import tv.superawesome.sdk.publisher.SAInterstitialAd
import tv.superawesome.sdk.publisher.SAVersion
import tv.superawesome.sdk.publisher.SAVideoAd

/**
 * SuperAwesome network adapter
 */
class SuperAwesomeProvider : AdProvider, SAInterface {

    override fun getVersionAndVerify(): String {
        // Reflection lookup verifies the SDK is present in the client app
        return Class.forName("tv.superawesome.sdk.publisher.SAVersion").getMethod("getSDKVersion").invoke(null) as String
    }

    override fun prepareSettings(
        info: MediationInfo,
        wrapper: NetworkWrapper
    ) {
        info.loadingModeDefault = LoadingNetMode.Parallel
    }

    override fun initMain(wrapper: NetworkWrapper) {
        SAInterstitialAd.setListener(this)
        SAVideoAd.setListener(this)
        // The application comes from a weakly held activity, so it is null when no activity is
        // alive.
        val app = CASWeakActivity.instance?.get()?.application
        AwesomeAds.init(app, wrapper.settings.debugMode)
        wrapper.onInitializeDelayed()
    }

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        val zone = info.getInt("banner_Id", 30471)
        return BannerAgent(zone, info.isDemo)
    }

    private val interstitialAgents = mutableMapOf<Int, InterstitialAgent>()

    override fun initInterstitial(info: MediationInfo): AdAgent {
        // If the setting cannot be read as an integer, the agent falls back to a static
        // interstitial instead of video.
        val isVideo = try {
            info.getInt("isInterVideo", 1) > 0
        } catch (ex: Throwable) {
            false
        }
        // Without an "inter_Id" setting, a fixed default zone is used.
        val zone = info.getInt("inter_Id", 42397)
        return createInterAgent(zone, isVideo, false, info.isDemo)
    }

    /**
     * Because onEvent checks both maps, a zone registered for both interstitial and rewarded
     * delivers each event to both agents.
     */
    private val rewardedAgents = mutableMapOf<Int, InterstitialAgent>()

    override fun initRewarded(info: MediationInfo): AdAgent {
        val zone = info.getInt("reward_Id", 30479)
        return createInterAgent(zone, true, true, info.isDemo)
    }

    private fun createInterAgent(
        zone: Int,
        isVideo: Boolean,
        handleRewarded: Boolean,
        isDemo: Boolean
    ): InterstitialAgent {
        val agent = InterstitialAgent(zone, isVideo, handleRewarded)
        // Creating a second agent for the same zone replaces the first one in its map, so SDK
        // events then reach only the newer agent.
        if (handleRewarded) rewardedAgents[zone] = agent
        else interstitialAgents[zone] = agent
        // The else pairs with the inner if. Test mode is switched on only for demo agents, for the
        // video or the static class, and the call takes no zone.
        if (isDemo) if (isVideo) SAVideoAd.enableTestMode()
        else SAInterstitialAd.enableTestMode()
        return agent
    }

    override fun onEvent(placement: Int, event: SAEvent?) {
        interstitialAgents[placement]?.callBackHandler(event)
        rewardedAgents[placement]?.callBackHandler(event)
    }

    private fun InterstitialAgent.callBackHandler(saEvent: SAEvent?) {
        // A null event is ignored.
        when (saEvent ?: return) {
            SAEvent.adLoaded, SAEvent.adAlreadyLoaded -> onAdLoaded()
            SAEvent.adFailedToLoad -> onAdFailedToLoad("Load failed")
            SAEvent.adEmpty -> onAdFailedToLoad("No Fill")
            // Show, click, close and show-failure events are forwarded only while this agent is
            // displaying. adEnded is not checked this way.
            SAEvent.adShown -> if (active) onAdShown()
            SAEvent.adClicked -> if (active) onAdClicked()
            SAEvent.adEnded -> onRewarded()
            SAEvent.adClosed -> if (active) onAdClosed()
            SAEvent.adFailedToShow -> if (active) showFailed("Fail to show", -1L)
            else -> {
            }
        }
    }

    private class InterstitialAgent(
        val zone: Int,
        val isVideo: Boolean,
        val handleRewarded: Boolean
    ) : AdAgent() {

        var active = false

        init {
            // Zone 0 throws during construction, so createInterAgent never stores the agent.
            if (zone == 0) throw Exception("Placement is zero")
        }

        override fun requestAd(): String? {
            when {
                // An ad the SDK already holds for this zone is reported as loaded at once, without
                // starting another load.
                isAdReady() -> onAdLoaded()
                isVideo -> SAVideoAd.load(zone, CASWeakActivity.instance?.get())
                else -> SAInterstitialAd.load(zone, CASWeakActivity.instance?.get())
            }
            // Returning null means that completion is reported later through the SDK callbacks.
            return null
        }

        override fun showAd() {
            // This flag is set before play so that the adShown event raised during play passes the
            // active check.
            active = true
            if (isVideo) SAVideoAd.play(zone, CASWeakActivity.instance?.get())
            else SAInterstitialAd.play(zone, CASWeakActivity.instance?.get())
        }

        override fun onAdClosed() {
            super.onAdClosed()
            // Clearing the flag after the base close stops later events for this zone from being
            // forwarded until the next showAd.
            active = false
        }

        override fun isAdReady(): Boolean {
            return when {
                isVideo -> SAVideoAd.hasAdAvailable(zone)
                else -> SAInterstitialAd.hasAdAvailable(zone)
            }
        }

        override fun getNetwork(): AdNetwork = AdNetwork.SuperAwesome

        override fun getVersionInfo(): String = SAVersion.getSDKVersion()

        override fun getView(): Any? = null

        fun onRewarded() {
            // Only agents built by initRewarded report completion, so an interstitial video that
            // plays to the end grants nothing.
            if (handleRewarded) onAdCompleted()
        }
    }

    private class BannerAgent(
        val zone: Int,
        val demo: Boolean
    ) : AdBannerAgent(true), SAInterface {

        /**
         * Each banner agent draws its own random view id once, and every SABannerAd it creates
         * reuses that id.
         */
        private val saID: Int = SAUtils.randomNumberBetween(1000000, 1500000)
        private var needInit = false
        private var view: SABannerAd? = null

        override fun getNetwork(): AdNetwork = AdNetwork.SuperAwesome

        override fun getVersionInfo(): String = SAVersion.getSDKVersion()

        override fun getView(): SABannerAd? = view

        fun setView(view: SABannerAd?) {
            this.view = view
        }

        override fun requestAd(): String? {
            loadedSize = size
            if (isAdReady()) {
                onAdLoaded()
                return null
            }
            // The previous view is destroyed before a new one replaces it, so two banners never
            // load at the same time.
            destroyMainThread()
            val ad = SABannerAd(CASWeakActivity.instance?.get())
            ad.setId(saID)
            ad.setListener(this)
            ad.setTestMode(demo)
            ad.setColorTransparent()
            ad.load(zone)
            view = ad
            // This marks the new view as unplayed, so showAd starts it once and later calls do not
            // replay it.
            needInit = true
            return super.requestAd()
        }

        override fun showAd() {
            super.showAd()
            // This assumes requestAd has already created a view.
            val v = getView()!!
            if (needInit) {
                needInit = false
                v.play(CASWeakActivity.instance?.get())
            }
        }

        override fun isAdReady(): Boolean {
            if (super.isAdReady()) {
                val v = getView()
                // The ad counts as ready only when the base agent agrees and the current view
                // reports an ad.
                return v != null && v.hasAdAvailable()
            }
            return false
        }

        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread()
        }

        override fun onDestroyMainThread(lastView: Any) {
            (lastView as? SABannerAd)?.close()
        }

        override fun onEvent(placement: Int, event: SAEvent?) {
            // Events for other zones are dropped.
            if (zone != placement) return
            when (event ?: return log("Unknown event: $event")) {
                SAEvent.adLoaded, SAEvent.adAlreadyLoaded -> onAdLoaded()
                SAEvent.adFailedToLoad -> onAdFailedToLoad("Load failed")
                SAEvent.adEmpty -> onAdFailedToLoad("No Fill")
                SAEvent.adClicked -> onAdClicked()
                SAEvent.adFailedToShow -> showFailed("Fail to show", 4000L)
                else -> log("Unknown event: $event")
            }
        }
    }

}
