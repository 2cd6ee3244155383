/*
 * Adapts the Google Mobile Ads SDK's banner, interstitial and rewarded formats to the mediation
 * framework's AdProvider and AdAgent contract. Each agent builds its SDK object in requestAd, then
 * passes itself as a Callable to CallHandler.awaitMain, and its call() runs loadAdOnMain, which
 * starts the actual load. SDK callbacks reach the agent through AdListenerAgent,
 * RewardedLoadCallback or RewardedCallback and become onAdLoaded, onAdFailedToLoad, onAdShown,
 * onAdClicked, onAdCompleted or onAdClosed. initMain writes child tagging, content rating, test
 * devices and mute into MobileAds' global configuration, then subscribes this provider so later
 * setting changes rewrite that configuration.
 */
package com.cleversolutions.internal.adapters

import android.graphics.Color
import android.os.Bundle

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.ads.LoadingNetMode
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.ads.mediation.AdProvider
import com.cleversolutions.ads.mediation.NetworkWrapper
import com.cleversolutions.basement.ApplicationPauseListener
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize as AdMobAdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import java.util.concurrent.Callable

/**
 * Once initMain registers this provider, the settings' option and filter events call back into it
 * as AdsSettings.OptionsListener and AdsSettings.FilterListener.
 */
class AdmobProvider : AdProvider, AdsSettings.OptionsListener, AdsSettings.FilterListener {

    /**
     * Keeps one AdView across requests while the requested size stays the same, and builds a new
     * one only when the size changes or no view exists.
     */
    private class BannerAgent(val adUnit: String) : AdBannerAgent(false), Callable<Any> {

        override fun getNetwork() = AdNetwork.AdMob

        override fun getVersionInfo() = ""

        /**
         * Null until the first requestAd and again after disposeAd.
         */
        private var view: AdView? = null
        override fun getView() = view
        private val listener = AdListenerAgent(this)

        /**
         * An empty ad unit makes construction throw, so initBanner throws instead of returning an
         * agent.
         */
        init {
            if (adUnit.isEmpty()) throw Exception("Empty ad unit")
        }

        /**
         * Returns Unit because Callable<Any> needs a non-null result, and the result is not used
         * here.
         */
        override fun call(): Any {
            loadAdOnMain()
            return Unit
        }

        /**
         * Example: on the first call view is null, so an AdView is built and loaded. On a later
         * call with the same size, if the ad is ready, onAdLoaded fires at once and null is
         * returned without a new load. If it is not ready, the existing view is loaded again.
         */
        override fun requestAd(): String? {
            val size = size
            if (size != loadedSize || view == null) {
                // Disposing first sends the old AdView to destroyMainThread before the field is
                // replaced.
                disposeAd()
                loadedSize = size
                view = AdView(CASWeakActivity.instance!!.context).apply {
                    setBackgroundColor(Color.TRANSPARENT)
                    // loadedSize is updated before convertSize, so the next requestAd compares
                    // against the size this view was built for.
                    adSize = convertSize(size)
                    adUnitId = adUnit
                }
            } else if (isAdReady()) {
                onAdLoaded()
                return null
            }
            CallHandler.awaitMain(30, this)
            // Unlike the interstitial and rewarded agents, the banner returns the base class
            // result instead of null.
            return super.requestAd()
        }

        /**
         * Requires a view, so requestAd must run first. The view is paused during loading, and the
         * listener is attached again on every load.
         */
        fun loadAdOnMain() {
            view!!.apply {
                pause()
                this.adListener = listener
                loadAd(createRequest(adSettings))
            }
        }

        /**
         * Resumes the view that loadAdOnMain or hideAd paused.
         */
        override fun showAd() {
            view?.resume()
        }

        override fun hideAd() {
            super.hideAd()
            view?.pause()
        }

        /**
         * The base dispose runs first, then destroyMainThread, and the field is cleared last.
         */
        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread()
            view = null
        }

        /**
         * Only an AdView is destroyed, and any other object passed in is ignored.
         */
        override fun onDestroyMainThread(lastView: Any) {
            if (lastView is AdView)
                lastView.destroy()
        }
    }

    /**
     * Builds a fresh InterstitialAd on every requestAd, and readiness comes only from the SDK's
     * isLoaded flag.
     */
    private class InterstitialAgent(val adUnit: String) : AdAgent(), Callable<Any> {

        override fun getNetwork() = AdNetwork.AdMob

        override fun getVersionInfo() = ""

        private var view: InterstitialAd? = null
        override fun getView() = view
        private val listener = AdListenerAgent(this)

        init {
            if (adUnit.isEmpty()) throw Exception("Empty ad unit")
        }

        override fun call(): Any {
            loadAdOnMain()
            return Unit
        }

        override fun isAdReady(): Boolean {
            return view?.isLoaded == true
        }

        /**
         * Reports cached only while an InterstitialAd object exists and the base class also
         * agrees.
         */
        override fun isAdCached(): Boolean {
            return view != null && super.isAdCached()
        }

        /**
         * Any previous InterstitialAd is replaced without being destroyed.
         */
        override fun requestAd(): String? {
            view = InterstitialAd(CASWeakActivity.instance!!.context).apply {
                adUnitId = adUnit
                adListener = listener
            }
            CallHandler.awaitMain(30, this)
            return null
        }

        fun loadAdOnMain() {
            view!!.loadAd(createRequest(adSettings))
        }

        /**
         * Throws if requestAd never ran or disposeAd cleared the view.
         */
        override fun showAd() {
            view!!.show()
        }

        override fun disposeAd() {
            view = null
            super.disposeAd()
        }
    }

    /**
     * The network argument picks the request type: AdNetwork.AdMob uses a plain AdRequest, and any
     * other network uses a PublisherAdRequest.
     */
    class RewardedAgent(private val adUnit: String, private val network: AdNetwork) : AdAgent(), Callable<Any> {

        override fun getNetwork() = network

        override fun getVersionInfo() = ""

        private var view: RewardedAd? = null
        override fun getView() = view
        /**
         * Both callbacks are created once per agent and reused for every load and show.
         */
        private val showCallback = RewardedCallback(this)
        private val loadCallback = RewardedLoadCallback(this)

        init {
            if (adUnit.isEmpty()) throw Exception("Empty ad unit")
        }

        override fun call(): Any {
            loadAdOnMain()
            return Unit
        }

        override fun isAdReady() = view?.isLoaded == true

        override fun isAdCached(): Boolean {
            return view != null && super.isAdCached()
        }

        override fun showAd() {
            // Needs a live activity from CASWeakActivity, and throws if either the view or the
            // activity is missing.
            view!!.show(CASWeakActivity.instance!!.get()!!, showCallback)
        }

        override fun requestAd(): String? {
            view = RewardedAd(CASWeakActivity.instance!!.context, adUnit)
            CallHandler.awaitMain(30, this)
            return null
        }

        fun loadAdOnMain() {
            // Compares by identity, so only the exact AdNetwork.AdMob instance takes the AdRequest
            // path.
            if (network === AdNetwork.AdMob)
                view!!.loadAd(createRequest(adSettings), loadCallback)
            else
                view!!.loadAd(createPublisherRequest(adSettings), loadCallback)
        }

        override fun disposeAd() {
            view = null
            super.disposeAd()
        }
    }

    /**
     * Maps AdListener events to agent events: opened becomes shown and left-application becomes
     * clicked. Load failures go through the companion, which turns the error code into text.
     */
    class AdListenerAgent(val agent: AdAgent) : AdListener() {

        override fun onAdLoaded() {
            agent.onAdLoaded()
        }

        override fun onAdFailedToLoad(errorCode: Int) {
            onAdFailedToLoad(agent, errorCode)
        }

        override fun onAdOpened() {
            agent.onAdShown()
        }

        override fun onAdLeftApplication() {
            agent.onAdClicked()
        }

        override fun onAdClosed() {
            agent.onAdClosed()
        }
    }

    /**
     * Forwards rewarded load results to the agent, and failures use the same error-code text as
     * the other formats.
     */
    private class RewardedLoadCallback(val agent: AdAgent) : RewardedAdLoadCallback() {
        override fun onRewardedAdLoaded() {
            agent.onAdLoaded()
        }

        override fun onRewardedAdFailedToLoad(errorCode: Int) {
            onAdFailedToLoad(agent, errorCode)
        }
    }

    /**
     * Registers itself as an application pause listener only while a rewarded ad is open, so that
     * a pause during display counts as a click.
     */
    private class RewardedCallback(val agent: AdAgent) : RewardedAdCallback(), ApplicationPauseListener {

        override fun onUserEarnedReward(item: RewardItem) {
            agent.onAdCompleted()
        }

        override fun onRewardedAdClosed() {
            // Removes itself on close or failed show, so later pauses are no longer reported as
            // clicks.
            CASWeakActivity.pauseListeners -= this
            agent.onAdClosed()
        }

        /**
         * A failure to show is reported to the agent as a close.
         */
        override fun onRewardedAdFailedToShow(errorCode: Int) {
            CASWeakActivity.pauseListeners -= this
            agent.onAdClosed()
        }

        override fun onRewardedAdOpened() {
            CASWeakActivity.pauseListeners += this
            agent.onAdShown()
        }

        override fun onResume() {
        }

        override fun onPause() {
            agent.onAdClicked()
        }
    }

    /**
     * Sets the default loading mode to one request at a time for this network.
     */
    override fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper) {
        info.loadingModeDefault = LoadingNetMode.OneRequestAtTime
    }

    /**
     * Class.forName throws ClassNotFoundException when the SDK is absent, and the version is read
     * from the package's implementation version.
     */
    @Throws(ClassNotFoundException::class)
    override fun getVersionAndVerify(): String {
        return Class.forName("com.google.android.gms.ads.MobileAds").`package`!!.implementationVersion
    }

    /**
     * The request configuration is set before MobileAds.initialize, so requests made after init
     * use these values.
     */
    override fun initMain(wrapper: NetworkWrapper) {
        val requestConfiguration = MobileAds.getRequestConfiguration().toBuilder()
        // When the flag is off, initMain leaves the existing tags unchanged, while
        // onTaggedForChildrenChanged resets them to unspecified.
        if (wrapper.settings.isTaggedForChildren) {
            requestConfiguration.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
            requestConfiguration.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE)
        }
        if (wrapper.settings.contentRating != ContentRating.None)
            // The enum's name is passed as the SDK rating string, and None skips this step.
            requestConfiguration.setMaxAdContentRating(wrapper.settings.contentRating.name)
        if (wrapper.settings.testDeviceIDs.isNotEmpty())
            requestConfiguration.setTestDeviceIds(wrapper.settings.testDeviceIDs.toList())
        MobileAds.setRequestConfiguration(requestConfiguration.build())
        wrapper.settings.optionChangedEvent += this
        wrapper.settings.filterChangedEvent += this

        val appId = wrapper.findAppIDForNetwork(AdNetwork.AdMob)
        MobileAds.initialize(CASWeakActivity.instance!!.context, appId)
        // Applies the current mute setting once, because later changes arrive through the
        // registered listener.
        onMuteAdSoundsChanged(wrapper.settings.mutedAdSounds)
        wrapper.onInitializeDelayed()
    }

    override fun onConsentChanged(consent: Boolean) {
    }

    /**
     * Sets both the child-directed and under-age tags together, either both true or both
     * unspecified.
     */
    override fun onTaggedForChildrenChanged(forChildren: Boolean) {
        val requestConfiguration = MobileAds.getRequestConfiguration().toBuilder()
        if (forChildren) {
            requestConfiguration.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
            requestConfiguration.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE)
        } else {
            requestConfiguration.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED)
            requestConfiguration.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED)
        }
        MobileAds.setRequestConfiguration(requestConfiguration.build())
    }

    override fun onRatingFilterChanged(rating: ContentRating) {
        val requestConfiguration = MobileAds.getRequestConfiguration().toBuilder()
        // None clears the rating by setting an empty string.
        if (rating === ContentRating.None)
            requestConfiguration.setMaxAdContentRating("")
        else
            requestConfiguration.setMaxAdContentRating(rating.name)
        MobileAds.setRequestConfiguration(requestConfiguration.build())
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        MobileAds.setAppMuted(muted)
    }

    override fun onNativeDebugChanged(debug: Boolean) {
    }

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        // When the key is absent, a fixed placeholder string is used, so the empty-unit check does
        // not throw.
        return BannerAgent(info.getString("banner_AdUnit", "YOUR_ADMOB_BANNER_AD_UNIT_ID"))
    }

    override fun initInterstitial(info: MediationInfo): AdAgent {
        return InterstitialAgent(info.getString("inter_AdUnit", "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID"))
    }

    override fun initRewarded(info: MediationInfo): AdAgent {
        return RewardedAgent(info.getString("reward_AdUnit", "YOUR_ADMOB_REWARDED_AD_UNIT_ID"), AdNetwork.AdMob)
    }

    companion object {

        /**
         * When consent is false, an "npa" extra of "1" is added for AdMobAdapter. With consent, a
         * plain request is built.
         */
        fun createRequest(settings: AdsSettings): AdRequest {
            val builder = AdRequest.Builder()
            if (!settings.consent) {
                val extras = Bundle()
                extras.putString("npa", "1")
                builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            }
            return builder.build()
        }

        /**
         * Same consent handling as createRequest, but builds a PublisherAdRequest for rewarded
         * agents on a network other than AdMob.
         */
        fun createPublisherRequest(settings: AdsSettings): PublisherAdRequest {
            val builder = PublisherAdRequest.Builder()
            if (!settings.consent) {
                val extras = Bundle()
                extras.putString("npa", "1")
                builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            }
            return builder.build()
        }

        /**
         * Known codes become fixed text. Any other code, for example 7, becomes "Unexpected error
         * code: 7".
         */
        fun onAdFailedToLoad(agent: AdAgent, errorCode: Int) {
            val error = when (errorCode) {
                AdRequest.ERROR_CODE_INTERNAL_ERROR -> "Internal error"
                AdRequest.ERROR_CODE_INVALID_REQUEST -> "Invalid request"
                AdRequest.ERROR_CODE_NETWORK_ERROR -> "Network Error"
                AdRequest.ERROR_CODE_NO_FILL -> "No Fill"
                else -> "Unexpected error code: $errorCode"
            }
            agent.onAdFailedToLoad(error)
        }

        /**
         * SmartBanner is checked first, and adaptive sizes use the width size.w for the current
         * orientation. Every other size falls back to BANNER.
         */
        fun convertSize(size: AdSize) = when {
            size == AdSize.SmartBanner -> AdMobAdSize.SMART_BANNER
            size.isAdaptive -> AdMobAdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(CASWeakActivity.instance!!.context, size.w)
            else -> AdMobAdSize.BANNER
        }
    }
}
