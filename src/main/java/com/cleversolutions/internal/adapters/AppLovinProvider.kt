/*
 * Connects the AppLovin SDK to the mediation provider interface. prepareSettings fills in an SDK
 * key, and initMain pushes consent, child tagging, mute and logging settings into AppLovin before
 * starting SDK initialization; onSdkInitialized then reports success to the saved wrapper. The
 * provider also subscribes to settings events, so later changes reach AppLovin. Banner,
 * interstitial and rewarded agents are inner classes that share the provider's sdk field, so they
 * depend on initMain having created it before they request ads. Load failures from every agent go
 * through failedToReceiveAd, which turns AppLovin error codes into messages.
 */
package com.cleversolutions.internal.adapters

import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.annotation.MainThread
import com.applovin.adview.AppLovinAdView
import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.adview.AppLovinInterstitialAdDialog
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkSettings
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
import java.util.concurrent.Callable

class AppLovinProvider : AdProvider, AdsSettings.OptionsListener,
    AdsSettings.FilterListener, AppLovinSdk.SdkInitializationListener {

    /**
     * Loads the AppLovinSdk class by name and reads its static VERSION field through reflection,
     * with a null receiver because the field is static. If the class is absent, this throws
     * instead of returning.
     */
    @Throws(Throwable::class)
    override fun getVersionAndVerify(): String {
        return Class.forName("com.applovin.sdk.AppLovinSdk")
                .getField("VERSION")[null] as String
    }

    override fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper) {
        // A key already set on the wrapper wins. Only a null or empty one is replaced, by the
        // SDK_KEY string from info or by LovinKey when info lacks it.
        if (wrapper.findAppIDForNetwork(AdNetwork.AppLovin).isNullOrEmpty()) {
            wrapper.setAppIdForNetwork(AdNetwork.AppLovin,
                info.getString("SDK_KEY", LovinKey))
        }
    }

    private companion object {
        const val LovinKey = "YOUR_APPLOVIN_SDK_KEY"
    }

    /**
     * Stays null until initMain gets past the key check. Agents dereference it with !!, so they
     * must not request ads before that.
     */
    private var sdk: AppLovinSdk? = null
    private var listener: NetworkWrapper? = null

    override fun initMain(wrapper: NetworkWrapper) {
        val sdkKey = wrapper.findAppIDForNetwork(AdNetwork.AppLovin)
        // Stored before the key check, so onSdkInitialized can report through it even if a later
        // path changes.
        listener = wrapper
        if (sdkKey.isNullOrEmpty()) {
            wrapper.onInitialized(false, "SDK Key Not found")
            return
        }
        // Settings listeners are registered only once a key exists. A failed init therefore never
        // receives option or filter events.
        wrapper.settings.optionChangedEvent.add(this)
        wrapper.settings.filterChangedEvent.add(this)
        // Requires a live CASWeakActivity instance; the !! throws when there is none.
        val context = CASWeakActivity.instance!!.context
        AppLovinPrivacySettings.setHasUserConsent(wrapper.settings.consent, context)
        AppLovinPrivacySettings.setIsAgeRestrictedUser(wrapper.settings.isTaggedForChildren, context)
        val settings = AppLovinSdkSettings()
        settings.isMuted = wrapper.settings.mutedAdSounds
        settings.setVerboseLogging(wrapper.settings.debugMode)
        sdk = AppLovinSdk.getInstance(sdkKey, settings, context)
        // Initialization is asynchronous and reports back through this provider's
        // onSdkInitialized.
        sdk!!.initializeSdk(this)
    }

    override fun onSdkInitialized(config: AppLovinSdkConfiguration?) {
        // Reports success whatever the configuration holds, including a null one.
        listener?.onInitialized(true)
    }

    /**
     * The zone comes from the banner_zoneID entry in info, with a fixed fallback string when it is
     * absent.
     */
    override fun initBanner(info: MediationInfo): AdBannerAgent = BannerAgent(info.getString("banner_zoneID",
        "YOUR_BANNER_ZONE_ID"))

    override fun initInterstitial(info: MediationInfo): AdAgent = InterstitialAgent(info.getString("inter_zoneID",
        "YOUR_INTERSTITIAL_ZONE_ID"))

    override fun initRewarded(info: MediationInfo): AdAgent = RewardedAgent(info.getString("reward_zoneID",
        "YOUR_REWARDED_ZONE_ID"))

    /**
     * Content rating changes are not forwarded; only child tagging reaches AppLovin.
     */
    override fun onRatingFilterChanged(rating: ContentRating) {
    }

    override fun onTaggedForChildrenChanged(forChildren: Boolean) {
        AppLovinPrivacySettings.setIsAgeRestrictedUser(forChildren,
            CASWeakActivity.instance!!.context)
    }

    override fun onConsentChanged(consent: Boolean) {
        AppLovinPrivacySettings.setHasUserConsent(consent,
            CASWeakActivity.instance!!.context)
    }

    /**
     * Safe calls make this a no-op before initMain creates sdk. The initial value is applied from
     * wrapper.settings at creation anyway.
     */
    override fun onNativeDebugChanged(debug: Boolean) {
        sdk?.settings?.setVerboseLogging(debug)
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        sdk?.settings?.isMuted = muted
    }

    fun failedToReceiveAd(agent: AdAgent, errorCode: Int) {
        // Known codes get a fixed message. -900, -7 and -22 also pass 120f, 204 passes 60f, and
        // the rest pass no second argument. For example, 204 becomes "No Fill" with 60f, and 5
        // becomes "UNSPECIFIED_ERROR 5".
        when (errorCode) {
            -900 -> agent.onAdFailedToLoad("Invalid URL", 120f)
            -7 -> agent.onAdFailedToLoad("Invalid Zone", 120f)
            -22 -> agent.onAdFailedToLoad("SDK Disabled", 120f)
            204 -> agent.onAdFailedToLoad("No Fill", 60f)
            -102 -> agent.onAdFailedToLoad("Fetch ad timeout")
            -103 -> agent.onAdFailedToLoad("No net")
            else -> agent.onAdFailedToLoad("UNSPECIFIED_ERROR $errorCode")
        }
    }

    /**
     * Creates one AppLovinAdView lazily through the Callable and reuses it for later requests
     * until disposeAd clears it.
     */
    private inner class BannerAgent(val zone: String) : AdBannerAgent(true), AppLovinAdLoadListener,
        AppLovinAdClickListener, AppLovinAdDisplayListener, Callable<AppLovinAdView> {
        private var view: AppLovinAdView? = null
        override fun getView() = view

        override fun requestAd(): String? {
            // SmartBanner is refused with a reason string. Every other size is recorded as
            // loadedSize but still rendered as AppLovinAdSize.BANNER by call().
            if (size == AdSize.SmartBanner) return "NotSupportedSize"
            loadedSize = size
            // A banner that is already ready is reported as loaded again, with no new network
            // load.
            if (isAdReady()) {
                onAdLoaded()
                return null
            }
            // The view is built by call() through CallHandler.awaitMain, and this thread waits for
            // it. Listeners are attached only when the view is created, because a reused view
            // keeps them.
            val view = view ?: CallHandler.awaitMain(30L, this).also {
                this.view = it
                it.setAdClickListener(this)
                it.setAdLoadListener(this)
            }
            view.loadNextAd()
            return super.requestAd()
        }

        override fun call(): AppLovinAdView {
            return AppLovinAdView(sdk,
                AppLovinAdSize.BANNER,
                zone,
                CASWeakActivity.instance!!.context)
        }

        /**
         * Resumes the view paused by hideAd, then fixes the web view layout.
         */
        override fun showAd() {
            super.showAd()
            view?.resume()
            setLayout()
        }

        // Sets the inner web view to 320dp wide and drops its top/left/start alignment
        @MainThread
        private fun setLayout() {
            view?.apply {
                val density = resources.displayMetrics.density
                // The width is converted from dp to pixels; at density 2.0 it becomes 640 px.
                // Removing the top/left/start rules means the web view is no longer pinned to the
                // parent's corner.
                for (i in 0 until childCount) {
                    val child = getChildAt(i)
                    if (child is WebView) {
                        val params = child.layoutParams
                        if (params is RelativeLayout.LayoutParams) {
                            params.width = (320f * density).toInt()
                            params.removeRule(RelativeLayout.ALIGN_PARENT_TOP)
                            params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
                            params.removeRule(RelativeLayout.ALIGN_PARENT_START)
                        }
                    }
                }
            }
        }

        override fun hideAd() {
            view?.pause()
            super.hideAd()
        }

        override fun getNetwork() = AdNetwork.AppLovin

        override fun getVersionInfo() = AppLovinSdk.VERSION

        /**
         * Clearing view makes the next requestAd build a fresh AppLovinAdView.
         */
        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread()
            view = null
        }

        /**
         * Destroys only when the object really is an AppLovinAdView; anything else is ignored.
         */
        override fun onDestroyMainThread(lastView: Any) {
            (lastView as? AppLovinAdView)?.destroy()
        }

        override fun failedToReceiveAd(errorCode: Int) {
            this@AppLovinProvider.failedToReceiveAd(this, errorCode)
        }

        override fun adReceived(ad: AppLovinAd?) {
            onAdLoaded()
        }

        override fun adClicked(ad: AppLovinAd?) {
            onAdClicked()
        }

        /**
         * Display and hide events carry no banner state, so these stay empty.
         */
        override fun adDisplayed(ad: AppLovinAd?) {
        }

        override fun adHidden(ad: AppLovinAd?) {
        }

    }

    /**
     * Shared base for fullscreen ads. It keeps the last received AppLovinAd and maps AppLovin
     * display and click callbacks onto the agent's shown, closed and clicked events.
     */
    private abstract inner class FullscreenAgent(val zone: String) : AdAgent(),
            AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdClickListener {
        private var view: AppLovinAd? = null
        override fun getView() = view

        init {
            // An empty zone fails at construction, so no request is ever made with it.
            if (zone.isEmpty()) throw Exception("Empty zone")
        }

        override fun getNetwork() = AdNetwork.AppLovin

        override fun getVersionInfo() = AppLovinSdk.VERSION

        override fun adReceived(ad: AppLovinAd?) {
            // Stored so InterstitialAgent.showAd can render exactly the ad that was loaded.
            view = ad
            onAdLoaded()
        }

        override fun failedToReceiveAd(errorCode: Int) {
            this@AppLovinProvider.failedToReceiveAd(this, errorCode)
        }

        override fun adClicked(ad: AppLovinAd?) {
            onAdClicked()
        }

        override fun adHidden(ad: AppLovinAd?) {
            onAdClosed()
        }

        override fun adDisplayed(ad: AppLovinAd?) {
            onAdShown()
        }

    }

    private inner class InterstitialAgent(zone: String) : FullscreenAgent(zone) {
        var dialog: AppLovinInterstitialAdDialog? = null

        override fun requestAd(): String? {
            // The ad service answers through this agent's adReceived or failedToReceiveAd.
            // Returning null means no immediate error.
            sdk!!.adService.loadNextAdForZoneId(zone, this)
            return null
        }

        override fun showAd() {
            // Requires a prior successful load; the !! throws when no ad was received.
            val ad = getView()!!
            // A new dialog is made on every show. The listeners are set before showAndRender so
            // the display and hide callbacks are not missed.
            dialog = AppLovinInterstitialAdDialog(sdk, CASWeakActivity.instance?.get()).apply {
                setAdDisplayListener(this@InterstitialAgent)
                setAdClickListener(this@InterstitialAgent)
                showAndRender(ad)
            }
        }

    }

    private inner class RewardedAgent(zone: String) : FullscreenAgent(zone),
            AppLovinAdVideoPlaybackListener {
        /**
         * Created on the first request and reused afterwards. It holds the preloaded ad itself.
         */
        var dialog: AppLovinIncentivizedInterstitial? = null

        override fun requestAd(): String? {
            val dialog = dialog ?: AppLovinIncentivizedInterstitial.create(zone, sdk).also {
                dialog = it
            }
            // Preload results arrive through this agent's load listener methods.
            dialog.preload(this)
            return null
        }

        override fun isAdReady(): Boolean {
            // Readiness comes from the incentivized interstitial, not from the stored ad, and is
            // false before the first request.
            return dialog?.isAdReadyToDisplay ?: false
        }

        override fun showAd() {
            // This agent is passed for every listener argument, so playback, display and
            // click-related callbacks all land here.
            dialog!!.show(CASWeakActivity.instance?.get(), this, this, this)
        }

        override fun videoPlaybackEnded(ad: AppLovinAd?, percentViewed: Double, fullyWatched: Boolean) {
            // Completion counts only a fully watched video, whatever percentViewed says. For
            // example, 95.0 with fullyWatched false reports nothing.
            if (fullyWatched) {
                onAdCompleted()
            }
        }

        override fun videoPlaybackBegan(ad: AppLovinAd?) {
        }

    }

}
