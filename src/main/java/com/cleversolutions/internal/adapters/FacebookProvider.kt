/*
 * Connects the Audience Network SDK to the mediation's AdProvider contract. initMain stores the
 * wrapper, applies the current debug option, subscribes to later option changes and then starts
 * SDK initialization, whose result comes back through onInitialized and is passed on to the
 * wrapper. The three init factories each read a per-format placement id from MediationInfo and
 * build one agent. Each agent keeps its SDK ad object in a view field, registers itself as that
 * object's listener, and turns SDK callbacks into the base AdAgent lifecycle calls. On dispose,
 * each agent calls destroyMainThread before clearing the field, and its onDestroyMainThread
 * override destroys only an object of its own SDK type.
 */
package com.cleversolutions.internal.adapters

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.ads.mediation.AdProvider
import com.cleversolutions.ads.mediation.NetworkWrapper
import com.cleversolutions.basement.CASWeakActivity
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSettings
import com.facebook.ads.AdSize as FacebookAdSize
import com.facebook.ads.AdView
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.RewardedVideoAdListener

class FacebookProvider : AdProvider, AdsSettings.OptionsListener,
    AudienceNetworkAds.InitListener {

    /**
     * Set by initMain. Until then it is null, so the safe calls in onInitialized report nothing.
     */
    private var listener: NetworkWrapper? = null

    /**
     * Reads VERSION_NAME by reflection from the SDK's BuildConfig. If that class is absent,
     * Class.forName throws, so the failure reaches the caller.
     */
    override fun getVersionAndVerify(): String {
        return Class.forName("com.facebook.ads.BuildConfig")
            .getField("VERSION_NAME").get(null) as String
    }

    override fun initMain(wrapper: NetworkWrapper) {
        this.listener = wrapper

        // The current debug mode is applied before the subscription on the next line, so the
        // initial state is handled and later changes arrive through onNativeDebugChanged.
        onNativeDebugChanged(wrapper.settings.debugMode)
        wrapper.settings.optionChangedEvent.add(this)

        // Needs a tracked activity. If the instance is null, the non-null assertion throws before
        // SDK initialization starts.
        val activity = CASWeakActivity.instance!!
        AudienceNetworkAds.buildInitSettings(activity.context)
            .withInitListener(this)
            .initialize()
    }

    override fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper) {
        // Not used
    }

    /**
     * A null result is treated as failure, and the message falls back to "Internal error".
     */
    override fun onInitialized(result: AudienceNetworkAds.InitResult?) {
        if (result != null && result.isSuccess) {
            listener?.onInitialized(true)
        } else {
            listener?.onInitialized(false, result?.message ?: "Internal error")
        }
    }

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        // Each format reads its own key. A configured empty string makes the agent constructor
        // throw "Empty placement".
        val placement = info.getString("banner_PlacementID", "YOUR_PLACEMENT_ID")
        return BannerAgent(placement)
    }

    override fun initInterstitial(info: MediationInfo): AdAgent {
        val placement = info.getString("inter_PlacementID", "YOUR_PLACEMENT_ID")
        return InterstitialAgent(placement)
    }

    override fun initRewarded(info: MediationInfo): AdAgent {
        val placement = info.getString("reward_PlacementID", "YOUR_PLACEMENT_ID")
        return RewardedAgent(placement)
    }

    /**
     * Only turning debug on has any effect here. Passing false leaves the SDK debug settings as
     * they were.
     */
    override fun onNativeDebugChanged(debug: Boolean) {
        if (debug) {
            AdSettings.setDebugBuild(true)
            AdSettings.turnOnSDKDebugger(CASWeakActivity.instance?.context)
        }
    }

    override fun onConsentChanged(consent: Boolean) {
        // Not used
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        // Not used
    }

    private class BannerAgent(val placement: String) : AdBannerAgent(true),
        AdListener {

        private var view: AdView? = null

        init {
            if (placement.isEmpty()) throw Exception("Empty placement")
        }

        override fun getView() = view

        override fun getNetwork() = AdNetwork.Facebook

        override fun getVersionInfo() = "5.9.0"

        /**
         * SmartBanner is rejected with a reason string. Any other size is recorded in loadedSize,
         * but the AdView is always created with the fixed 50-height banner size.
         */
        override fun requestAd(): String? {
            // Only fixed Banner Sizes
            if (size == AdSize.SmartBanner) return "NotSupportedSize"
            loadedSize = size

            // If a loaded ad is still valid, loading is reported at once without a new SDK
            // request, and the method returns null.
            if (isAdReady()) {
                onAdLoaded()
            } else {
                // The AdView is created only when none exists, that is on the first request or
                // after disposeAd cleared it. Otherwise the same view is loaded again.
                var view = getView()
                if (view == null) {
                    val activity = CASWeakActivity.instance?.get()
                    view = AdView(
                        activity, placement,
                        FacebookAdSize.BANNER_HEIGHT_50
                    )
                    this.view = view
                }
                // Passing this as the listener routes the SDK callbacks into the agent overrides
                // below.
                val loadAdConfig = view.buildLoadAdConfig()
                    .withAdListener(this)
                    .build()
                view.loadAd(loadAdConfig)
                return super.requestAd()
            }
            return null
        }

        override fun isAdReady(): Boolean {
            // The comparison with false also treats a null view as not ready, so a ready state
            // needs base readiness plus a live, non-invalidated view.
            return super.isAdReady() && view != null && view?.isAdInvalidated == false
        }

        /**
         * The view reference is cleared only after destroyMainThread(); onDestroyMainThread
         * destroys only an AdView.
         */
        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread()
            view = null
        }

        override fun onDestroyMainThread(lastView: Any) {
            if (lastView is AdView) {
                lastView.destroy()
            }
        }

        override fun onAdLoaded(ad: Ad?) {
            onAdLoaded()
        }

        override fun onError(ad: Ad?, adError: AdError?) {
            // A null AdError yields a null message for onAdFailedToLoad.
            onAdFailedToLoad(adError?.errorMessage)
        }

        override fun onAdClicked(ad: Ad?) {
            onAdClicked()
        }

        override fun onLoggingImpression(ad: Ad?) {
            // Not used
        }

    }

    private class InterstitialAgent(val placement: String) : AdAgent(),
            InterstitialAdListener {

        private var view: InterstitialAd? = null

        init {
            if (placement.isEmpty()) throw Exception("Empty placement")
        }

        override fun getView() = view

        override fun getNetwork() = AdNetwork.Facebook

        override fun getVersionInfo() = "5.9.0"

        /**
         * Each request builds a new InterstitialAd. The chained non-null assertions throw if there
         * is no tracked activity or its reference is gone.
         */
        override fun requestAd(): String? {
            val activity = CASWeakActivity.instance!!.get()!!
            val view = InterstitialAd(activity, placement)
            val loadAdConfig = view.buildLoadAdConfig()
                    .withAdListener(this)
                    .build()
            view.loadAd(loadAdConfig)
            this.view = view
            return null
        }

        override fun isAdReady(): Boolean {
            val view = getView()
            // Ready only when the SDK reports the ad as loaded and not invalidated.
            return view != null && view.isAdLoaded && !view.isAdInvalidated
        }

        override fun showAd() {
            // Requires an earlier requestAd. If view is null, the assertion throws.
            view!!.show()
        }

        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread()
            view = null
        }

        override fun onDestroyMainThread(lastView: Any) {
            if (lastView is InterstitialAd) {
                lastView.destroy()
            }
        }

        /**
         * Here the display callback marks the ad as shown, while RewardedAgent uses the impression
         * callback for this.
         */
        override fun onInterstitialDisplayed(ad: Ad?) {
            onAdShown()
        }

        override fun onAdLoaded(ad: Ad?) {
            onAdLoaded()
        }

        override fun onError(ad: Ad?, adError: AdError?) {
            onAdFailedToLoad(adError?.errorMessage)
        }

        override fun onAdClicked(ad: Ad?) {
            onAdClicked()
        }

        override fun onInterstitialDismissed(ad: Ad?) {
            onAdClosed()
        }

        override fun onLoggingImpression(ad: Ad?) {
            // Not used
        }

    }

    private class RewardedAgent(val placement: String) : AdAgent(),
        RewardedVideoAdListener {

        private var view: RewardedVideoAd? = null

        init {
            if (placement.isEmpty()) throw Exception("Empty placement")
        }

        override fun getView() = view

        override fun getNetwork() = AdNetwork.Facebook

        override fun getVersionInfo() = "5.9.0"

        /**
         * Same pattern as InterstitialAgent: a new SDK object is created per request, an activity
         * is required, and the method returns null.
         */
        override fun requestAd(): String? {
            val activity = CASWeakActivity.instance!!.get()!!
            val view = RewardedVideoAd(activity, placement)
            val loadAdConfig = view.buildLoadAdConfig()
                .withAdListener(this)
                .build()
            view.loadAd(loadAdConfig)
            this.view = view
            return null
        }

        override fun isAdReady(): Boolean {
            val view = getView()
            return view != null && view.isAdLoaded && !view.isAdInvalidated
        }

        override fun showAd() {
            view!!.show()
        }

        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread()
            view = null
        }

        override fun onDestroyMainThread(lastView: Any) {
            if (lastView is RewardedVideoAd) {
                lastView.destroy()
            }
        }

        override fun onAdLoaded(ad: Ad?) {
            onAdLoaded()
        }

        override fun onError(ad: Ad?, adError: AdError?) {
            onAdFailedToLoad(adError?.errorMessage)
        }

        override fun onAdClicked(ad: Ad?) {
            onAdClicked()
        }

        /**
         * Impression logging is the signal this agent uses for onAdShown.
         */
        override fun onLoggingImpression(ad: Ad?) {
            onAdShown()
        }

        override fun onRewardedVideoCompleted() {
            // Video completion is reported as onAdCompleted, separately from closing.
            onAdCompleted()
        }

        override fun onRewardedVideoClosed() {
            onAdClosed()
        }

    }
}
