/*
 * Connects the InMobi SDK to the mediation layer. It checks that the SDK is present, reads the
 * account ID, initializes the SDK and builds agents for banner, interstitial and rewarded
 * placements. initMain depends on prepareSettings, because it fails while the account ID is empty.
 * It also registers this provider for setting changes and forwards them to InMobiSdk. Each agent
 * owns one InMobi ad object and a listener that routes SDK callbacks back to it, and load failures
 * of both ad kinds share the provider's onAdLoadFailed mapping.
 */
package com.cleversolutions.internal.adapters

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.ads.mediation.AdProvider
import com.cleversolutions.ads.mediation.NetworkWrapper
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import org.json.JSONObject

class InMobiProvider : AdProvider, AdsSettings.OptionsListener, AdsSettings.FilterListener, SdkInitializationListener {

    @Throws(
        ClassNotFoundException::class,
        IllegalAccessException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    /**
     * Resolves InMobiSdk by reflection, so a missing SDK surfaces as ClassNotFoundException or
     * NoSuchMethodException instead of a linkage error; a found class yields the static getVersion
     * result.
     */
    override fun getVersionAndVerify(): String {
        val clazz = Class.forName("com.inmobi.sdk.InMobiSdk")
        val method = clazz.getMethod("getVersion")
        return method.invoke(null) as String
    }

    private var accountID: String = ""

    override fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper) {
        // Only the first non-empty value is kept, so later calls cannot replace an account ID
        // already read.
        if (accountID.isEmpty()) {
            accountID = info.getString("AccountID", "YOUR_INMOBI_ACCOUNT_ID")
        }
    }

    private var wrapper: NetworkWrapper? = null

    override fun initMain(wrapper: NetworkWrapper) {
        this.wrapper = wrapper
        val consent: Boolean
        // Fails at once when prepareSettings has not run or gave an empty ID; wrapper is still
        // stored, but no listeners are registered and the SDK is not started.
        if (accountID.isEmpty()) {
            wrapper.onInitialized(false, "Empty account ID")
            return
        } else {
            val settings = wrapper.settings
            // Registers for changes, then applies the current debug, mute and children values
            // immediately, so the SDK starts from the same state the listeners will later keep
            // updated.
            settings.optionChangedEvent.add(this)
            onNativeDebugChanged(settings.debugMode)
            onMuteAdSoundsChanged(settings.mutedAdSounds)
            settings.filterChangedEvent.add(this)
            onTaggedForChildrenChanged(settings.isTaggedForChildren)
            consent = settings.consent
        }
        // Throws if no weak activity holder exists yet; the SDK needs its context.
        val contextWeak = CASWeakActivity.instance!!
        // Passing this as SdkInitializationListener makes onInitializationComplete report the
        // result back to the wrapper.
        InMobiSdk.init(
            contextWeak.context, accountID,
            createConsentObject(consent), this
        )
    }

    override fun onInitializationComplete(error: Error?) {
        // Callbacks arriving before initMain stored a wrapper are dropped.
        val wrapper = wrapper ?: return
        // A null error means success, reported with an empty message.
        val isSuccess = error == null
        val message = error?.localizedMessage ?: ""
        wrapper.onInitialized(isSuccess, message)
    }

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        return BannerAgent(
            info.getLong(
                "banner_PlacementID",
                1577468841783L
            ), this
        )
    }

    override fun initInterstitial(info: MediationInfo): AdAgent {
        return InterstitialAgent(
            info.getLong(
                "inter_PlacementID",
                1576410358991L
            ), this
        )
    }

    override fun initRewarded(info: MediationInfo): AdAgent {
        // Rewarded ads reuse InterstitialAgent; the reward signal comes from onRewardsUnlocked in
        // its listener.
        return InterstitialAgent(
            info.getLong(
                "reward_PlacementID",
                1577998275231L
            ), this
        )
    }

    private class BannerAgent(
        val placement: Long,
        provider: InMobiProvider
    ) : AdBannerAgent(false), Callable<Unit> {

        override fun getNetwork() = AdNetwork.InMobi

        override fun getVersionInfo(): String = InMobiSdk.getVersion()

        private var view: InMobiBanner? = null
        override fun getView() = view

        private val listener: BannerAdListener

        init {
            // A zero placement aborts construction, so the listener is never created.
            if (placement == 0L) throw Exception("Placement is empty")
            listener = BannerAdListener(this, provider)
        }

        override fun requestAd(): String? {
            // Smart banners are rejected with a reason string instead of being loaded.
            if (size == AdSize.SmartBanner) return "NotSupportedSize"
            loadedSize = size
            // An ad that is already ready is reported as loaded and returns null without a new
            // request.
            if (isAdReady())
                onAdLoaded()
            else {
                // This agent is the Callable handed over, so its call(), and with it loadBanner,
                // is what runs here.
                CallHandler.awaitMain(30, this)
                return super.requestAd()
            }
            return null
        }

        override fun call() {
            loadBanner()
        }

        fun loadBanner() {
            // Both non-null assertions throw if the activity is no longer available.
            val contextWeak = CASWeakActivity.instance!!
            val activity = contextWeak.get()!!
            var banner = view
            // The InMobiBanner is created once and reused by later loads; refresh interval,
            // listener and animation are set only at creation.
            if (banner == null) {
                banner = InMobiBanner(activity, placement)
                view = banner
                banner.setRefreshInterval(adSettings.bannerRefreshInterval)
                banner.setListener(listener)
                banner.setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF)
            }
            // Size is reapplied on every load: demo mode always uses 320 by 50, otherwise the
            // current size's w and h.
            if (isDemo()) banner.setBannerSize(320, 50) else banner.setBannerSize(
                size.w,
                size.h
            )
            banner.load(activity)
        }

        override fun showAd() {
            // Auto show after loaded
        }

        override fun hideAd() {
            super.hideAd()
            // Pauses the banner but keeps it, so a later load reuses the same view.
            view?.pause()
        }

        override fun disposeAd() {
            super.disposeAd()
            // view is cleared after destroyMainThread, so the next loadBanner builds a fresh
            // banner.
            destroyMainThread()
            view = null
        }

        override fun onDestroyMainThread(lastView: Any) {
            (lastView as? InMobiBanner)?.destroy()
        }

    }

    private class BannerAdListener(
        private val agent: BannerAgent,
        private val provider: InMobiProvider
    ) : BannerAdEventListener() {

        override fun onAdClicked(banner: InMobiBanner?, params: MutableMap<Any, Any>?) {
            agent.onAdClicked()
        }

        override fun onAdLoadFailed(banner: InMobiBanner?, status: InMobiAdRequestStatus?) {
            // Failures go to the provider so banners and interstitials share one status mapping.
            provider.onAdLoadFailed(agent, status)
        }

        override fun onAdLoadSucceeded(banner: InMobiBanner?) {
            agent.onAdLoaded()
        }

    }

    private class InterstitialAgent(
        val placement: Long,
        provider: InMobiProvider
    ) : AdAgent(), Callable<Unit> {

        override fun getNetwork() = AdNetwork.InMobi

        override fun getVersionInfo(): String = InMobiSdk.getVersion()

        private var view: InMobiInterstitial? = null
        override fun getView() = view

        /**
         * Property initializers run in declaration order, so this listener is created before the
         * placement check in init below.
         */
        private val listener = InterstitialAdListener(this, provider)

        override fun isAdReady(): Boolean {
            val ad = view
            // Ready only once the interstitial exists and the SDK reports it loaded.
            return ad != null && ad.isReady
        }

        override fun isAdCached() = view != null && super.isAdCached()

        init {
            if (placement == 0L) throw Exception("Placement is empty")
        }

        @Throws(ExecutionException::class)
        override fun requestAd(): String? {
            // The interstitial is created once and reused, then loaded again on each request.
            if (view == null) {
                val contextWeak = CASWeakActivity.instance!!
                val activity = contextWeak.get()!!
                view = InMobiInterstitial(activity, placement, listener)
            }
            CallHandler.awaitMain(30, this)
            return null
        }

        override fun call() {
            // Relies on requestAd having created the view first.
            view!!.load()
        }

        override fun showAd() {
            // Throws if called before any requestAd.
            view!!.show()
        }

    }

    private class InterstitialAdListener(
        private val agent: InterstitialAgent,
        private val provider: InMobiProvider
    ) : InterstitialAdEventListener() {

        override fun onAdLoadSucceeded(interstitial: InMobiInterstitial?) {
            agent.onAdLoaded()
        }

        override fun onAdLoadFailed(interstitial: InMobiInterstitial?, status: InMobiAdRequestStatus?) {
            provider.onAdLoadFailed(agent, status)
        }

        override fun onRewardsUnlocked(
            interstitial: InMobiInterstitial?,
            rewards: MutableMap<Any, Any>?
        ) {
            // Unlocking rewards marks the ad as completed, which is how the rewarded agent sees
            // the reward.
            agent.onAdCompleted()
        }

        override fun onAdClicked(interstitial: InMobiInterstitial?, params: MutableMap<Any, Any>?) {
            agent.onAdClicked()
        }

        override fun onAdDisplayed(interstitial: InMobiInterstitial?) {
            agent.onAdShown()
        }

        override fun onAdDisplayFailed(interstitial: InMobiInterstitial?) {
            // The failure is reported with the fixed code -1.
            agent.showFailed("Show failed callback", -1L)
        }

        override fun onAdDismissed(interstitial: InMobiInterstitial?) {
            agent.onAdClosed()
        }

    }

    override fun onConsentChanged(consent: Boolean) {
        // Rebuilds the same consent object that initMain passes to init.
        InMobiSdk.updateGDPRConsent(createConsentObject(consent))
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        InMobiSdk.setApplicationMuted(muted)
    }

    override fun onNativeDebugChanged(debug: Boolean) {
        InMobiSdk.setLogLevel(if (debug) InMobiSdk.LogLevel.DEBUG else InMobiSdk.LogLevel.NONE)
    }

    private fun createConsentObject(state: Boolean): JSONObject {
        val consentObject = JSONObject()
        // For consent true the object is {"gdpr_consent_available": true, "gdpr": "1"}; only the
        // first key varies.
        consentObject.put("gdpr_consent_available", state)
        consentObject.put("gdpr", "1")
        return consentObject
    }

    override fun onRatingFilterChanged(rating: ContentRating) {
    }

    override fun onTaggedForChildrenChanged(forChildren: Boolean) {
        // Age settings are pushed only when tagged for children; a false value changes nothing.
        if (forChildren) {
            InMobiSdk.setAge(12)
            InMobiSdk.setAgeGroup(InMobiSdk.AgeGroup.BELOW_18)
            InMobiSdk.setEducation(InMobiSdk.Education.HIGH_SCHOOL_OR_LESS)
        }
    }

    fun onAdLoadFailed(agent: AdAgent, status: InMobiAdRequestStatus?) {
        // Maps InMobi status codes to agent results. For example, NO_FILL gives "No Fill",
        // REQUEST_TIMED_OUT gives "Poor internet connection" with 10f, and a null status falls to
        // else with a null message.
        when (status?.statusCode) {
            InMobiAdRequestStatus.StatusCode.NO_FILL ->
                agent.onAdFailedToLoad("No Fill")
            InMobiAdRequestStatus.StatusCode.EARLY_REFRESH_REQUEST ->
                agent.onAdFailedToLoad("The Ad Request cannot be done so frequently", 3f)
            InMobiAdRequestStatus.StatusCode.GDPR_COMPLIANCE_ENFORCED ->
                agent.onAdFailedToLoad("Is not GDPR compliant", 5f)
            // A repeated load of an ad that is already loaded is treated as success, not failure.
            InMobiAdRequestStatus.StatusCode.REPETITIVE_LOAD ->
                agent.onAdLoaded()
            InMobiAdRequestStatus.StatusCode.REQUEST_TIMED_OUT ->
                agent.onAdFailedToLoad("Poor internet connection", 10f)
            else -> agent.onAdFailedToLoad(status?.message)
        }
    }

}
