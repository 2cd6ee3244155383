/*
 * Connects the Chartboost SDK to the mediation layer. The provider reads the app credentials,
 * starts the SDK, and acts as its delegate: each interstitial and rewarded callback carries a
 * location string, which is used to find the agent registered for that location. Each format has
 * its own location-keyed map, so a location can back at most one interstitial agent and one
 * rewarded agent. Banners do not go through the delegate; each banner agent creates its own
 * ChartboostBanner and receives that banner's events itself. prepareSettings has to run before
 * initMain, because initMain stops when the credentials are still empty.
 */
package com.cleversolutions.internal.adapters

import android.os.Build
import android.widget.RelativeLayout
import com.chartboost.sdk.Banner.BannerSize
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.ChartboostBanner
import com.chartboost.sdk.ChartboostBannerListener
import com.chartboost.sdk.ChartboostDelegate
import com.chartboost.sdk.Events.ChartboostCacheError
import com.chartboost.sdk.Events.ChartboostCacheEvent
import com.chartboost.sdk.Events.ChartboostClickError
import com.chartboost.sdk.Events.ChartboostClickEvent
import com.chartboost.sdk.Events.ChartboostShowError
import com.chartboost.sdk.Events.ChartboostShowEvent
import com.chartboost.sdk.Libraries.CBLogging
import com.chartboost.sdk.Model.CBError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.ads.mediation.AdProvider
import com.cleversolutions.ads.mediation.NetworkWrapper
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.internal.AdsSettingsImpl
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.Callable

class ChartboostProvider : ChartboostDelegate(), AdProvider, AdsSettings.OptionsListener {

    /**
     * Filled only by initInterstitial; delegate callbacks look up agents here, and a location with
     * no entry (including null) is ignored.
     */
    private val interAgents = LinkedHashMap<String?, InterstitialAgent>()
    private val rewardAgents = LinkedHashMap<String?, RewardedAgent>()
    /**
     * Assigned in initMain only after the API-level check passes, so on older devices
     * didInitialize has no wrapper to notify.
     */
    private var listener: NetworkWrapper? = null
    private var appId = ""
    private var appSignature = ""

    @Throws(
        ClassNotFoundException::class,
        IllegalAccessException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    /**
     * Calls getSDKVersion through reflection, so a missing SDK class shows up as one of the
     * declared exceptions rather than a direct call failure.
     */
    override fun getVersionAndVerify(): String {
        return Class.forName("com.chartboost.sdk.Chartboost")
            .getMethod("getSDKVersion").invoke(null) as String
    }

    override fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper) {
        // Credentials are read only while either is empty; once both hold values, later calls keep
        // them.
        if (appId.isEmpty() || appSignature.isEmpty()) {
            appId = info.getString("AppID", "YOUR_CHARTBOOST_APP_ID")
            appSignature = info.getString("AppSignature", "YOUR_CHARTBOOST_APP_SIGNATURE")
        }
    }

    override fun initMain(wrapper: NetworkWrapper) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            wrapper.onInitialized(false, "Not supported below LOLLIPOP")
            return
        }
        listener = wrapper
        // Still empty here if prepareSettings never ran or produced empty values; the wrapper is
        // kept, but the SDK is not started.
        if (appId.isEmpty() || appSignature.isEmpty()) {
            wrapper.onInitialized(false, "App ID not found")
            return
        }
        // Registering for option changes lets later consent and debug changes reach
        // onConsentChanged and onNativeDebugChanged; the current consent is applied before the SDK
        // starts.
        wrapper.settings.optionChangedEvent.add(this)
        onConsentChanged(wrapper.settings.consent)
        // The delegate is set before start so the SDK's didInitialize reaches this provider.
        Chartboost.setDelegate(this)
        Chartboost.startWithAppId(CASWeakActivity.instance?.context,
            appId, appSignature)
        // Logging is switched off by default and turned back on only in debug mode.
        Chartboost.setLoggingLevel(CBLogging.Level.NONE)
        if (wrapper.settings.debugMode) onNativeDebugChanged(true)
        val platform = wrapper.settings.pluginPlatformName
        if (platform != null) {
            val version = wrapper.settings.pluginPlatformVersion
            if (version != null) {
                // Only the Unity platform, and only with a known version, is reported to the SDK;
                // any other platform is left unset.
                if (platform == AdsSettingsImpl.unityPlatform) Chartboost.setFramework(
                    Chartboost.CBFramework.CBFrameworkUnity, version)
            }
        }
    }

    /**
     * Called by the SDK when start finishes; turning off auto caching means ads are cached only
     * through the agents' requestAd calls.
     */
    override fun didInitialize() {
        Chartboost.setAutoCacheAds(false)
        listener?.onInitializeDelayed()
    }

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        return BannerAgent(getLocation(info, "BannerLoc"))
    }

    /**
     * A second agent for the same location is rejected, since the map can route callbacks to only
     * one agent per location.
     */
    override fun initInterstitial(info: MediationInfo): AdAgent {
        val location = getLocation(info, "InterLoc")
        if (interAgents.containsKey(location)) {
            throw Exception("Location $location already exist")
        } else {
            val agent = InterstitialAgent(location)
            interAgents[location] = agent
            return agent
        }
    }

    override fun initRewarded(info: MediationInfo): AdAgent {
        val location = getLocation(info, "RewardedLoc")
        if (rewardAgents.containsKey(location)) {
            throw Exception("Location $location already exist")
        } else {
            val agent = RewardedAgent(location)
            rewardAgents[location] = agent
            return agent
        }
    }

    /**
     * Both a missing or empty value and any exception from the lookup fall back to "Default".
     */
    private fun getLocation(info: MediationInfo, key: String): String {
        try {
            val location = info.getString(key, "Default")
            if (location.isNotEmpty()) return location
        } catch (ignored: Throwable) {}
        return "Default"
    }

    override fun onConsentChanged(consent: Boolean) {
        // true maps to YES_BEHAVIORAL, false to NO_BEHAVIORAL.
        Chartboost.setPIDataUseConsent(CASWeakActivity.instance?.get(),
            if (consent) Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL
            else Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL)
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {}

    override fun onNativeDebugChanged(debug: Boolean) {
        Chartboost.setLoggingLevel(if (debug) CBLogging.Level.ALL else CBLogging.Level.NONE)
    }

    override fun didCacheInterstitial(location: String?) {
        interAgents[location]?.onAdLoaded()
    }

    /**
     * Close and dismiss are both forwarded as onAdClosed.
     */
    override fun didCloseInterstitial(location: String?) {
        interAgents[location]?.onAdClosed()
    }

    override fun didCompleteInterstitial(location: String?) {}

    override fun didDisplayInterstitial(location: String?) {
        interAgents[location]?.onAdShown()
    }

    override fun didClickInterstitial(location: String?) {
        interAgents[location]?.onAdClicked()
    }

    override fun didDismissInterstitial(location: String?) {
        interAgents[location]?.onAdClosed()
    }

    /**
     * The error enum's name is passed on, or null when the SDK gives no error.
     */
    override fun didFailToLoadInterstitial(location: String?, error: CBError.CBImpressionError?) {
        interAgents[location]?.onAdFailedToLoad(error?.name)
    }

    override fun willDisplayInterstitial(location: String?) {}

    override fun didCacheRewardedVideo(location: String?) {
        rewardAgents[location]?.onAdLoaded()
    }

    /**
     * The reward amount is not used; only completion is reported.
     */
    override fun didCompleteRewardedVideo(location: String?, reward: Int) {
        rewardAgents[location]?.onAdCompleted()
    }

    override fun didFailToLoadRewardedVideo(location: String?, error: CBError.CBImpressionError?) {
        rewardAgents[location]?.onAdFailedToLoad(error?.name)
    }

    override fun didCloseRewardedVideo(location: String?) {
        rewardAgents[location]?.onAdClosed()
    }

    override fun didDisplayRewardedVideo(location: String?) {
        rewardAgents[location]?.onAdShown()
    }

    override fun didDismissRewardedVideo(location: String?) {
        rewardAgents[location]?.onAdClosed()
    }

    override fun didClickRewardedVideo(location: String?) {
        rewardAgents[location]?.onAdClicked()
    }

    override fun willDisplayVideo(location: String?) {}

    private class InterstitialAgent(val location: String) : AdAgent() {

        override fun getNetwork() = AdNetwork.Chartboost
        override fun getVersionInfo(): String = Chartboost.getSDKVersion()
        override fun getView(): Any? = null

        /**
         * If the SDK already holds a cached ad for this location, loading is reported at once;
         * otherwise the result arrives later through didCacheInterstitial or
         * didFailToLoadInterstitial.
         */
        override fun requestAd(): String? {
            if (isAdReady())
                onAdLoaded()
            else
                Chartboost.cacheInterstitial(location)
            return null
        }

        override fun showAd() {
            Chartboost.showInterstitial(location)
        }

        override fun isAdReady(): Boolean {
            return Chartboost.hasInterstitial(location)
        }
    }

    private class RewardedAgent(val location: String) : AdAgent() {

        override fun getNetwork() = AdNetwork.Chartboost
        override fun getVersionInfo(): String = Chartboost.getSDKVersion()
        override fun getView(): Any? = null

        /**
         * Same flow as the interstitial agent, with results arriving through the rewarded delegate
         * callbacks.
         */
        override fun requestAd(): String? {
            if (isAdReady())
                onAdLoaded()
            else
                Chartboost.cacheRewardedVideo(location)
            return null
        }

        override fun showAd() {
            Chartboost.showRewardedVideo(location)
        }

        override fun isAdReady(): Boolean {
            return Chartboost.hasRewardedVideo(location)
        }
    }

    /**
     * Implementing Callable and () -> Unit lets the agent pass itself to CallHandler both as the
     * banner factory and as the caching task.
     */
    private class BannerAgent(
        val location: String) : AdBannerAgent(true),
        ChartboostBannerListener, () -> Unit, Callable<ChartboostBanner> {

        override fun getNetwork() = AdNetwork.Chartboost
        override fun getVersionInfo(): String = Chartboost.getSDKVersion()
        /**
         * Built when the agent is created, so an activity instance must already exist.
         */
        private val view = RelativeLayout(CASWeakActivity.instance!!.get())
        override fun getView() = view
        private var banner: ChartboostBanner? = null
        /**
         * Set when a cache succeeds and cleared by showAd, so banner.show() runs once for each
         * successful load.
         */
        private var needShow = false

        override fun requestAd(): String? {
            loadedSize = size
            if (isAdReady()) {
                onAdLoaded()
                return null
            }
            // The first request builds the banner on the main thread (awaitMain with 30L),
            // attaches it full size to the container and delays caching by 500 ms. Later requests
            // reuse the banner and cache with no delay.
            var delay = 0L
            if (banner == null) {
                delay = 500L
                banner = CallHandler.awaitMain(30L, this)
                view.addView(banner)
                banner!!.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                // Disable auto refresh
                banner!!.automaticallyRefreshesContent = false
            }
            // Runs invoke() on the main thread, which calls cacheBanner.
            CallHandler.main(delay, this)
            return super.requestAd()
        }

        override fun call(): ChartboostBanner {
            return ChartboostBanner(
                CASWeakActivity.instance!!.context,
                location, BannerSize.STANDARD, this)
        }

        override fun invoke() {
            cacheBanner()
        }

        private fun cacheBanner() {
            banner?.cache()
        }

        /**
         * super.showAd runs first; the banner itself is shown only if a cache has succeeded since
         * the last show.
         */
        override fun showAd() {
            super.showAd()
            if (needShow) {
                needShow = false
                banner?.show()
            }
        }

        override fun onAdCached(event: ChartboostCacheEvent?,
                                error: ChartboostCacheError?) {
            // A success is reported only if the agent does not already count as cached, so
            // repeated cache events do not report a second load.
            if (error == null) {
                if (!isAdCached) {
                    needShow = true
                    onAdLoaded()
                }
            } else if (error.code == 6) onAdFailedToLoad("No Fill")
            else onAdFailedToLoad(error.toString())
        }

        override fun onAdClicked(event: ChartboostClickEvent?,
                                 error: ChartboostClickError?) {
            // Click errors are only logged as warnings and are not reported as clicks.
            if (error == null)
                onAdClicked()
            else
                warning("Click failed: $error")
        }

        override fun onAdShown(event: ChartboostShowEvent?,
                               error: ChartboostShowError?) {
            // A successful show is not reported here; a show error is reported as a load failure
            // only when the event is present and the agent counts as cached.
            if (error != null && event != null && isAdCached) {
                onAdFailedToLoad("Show ${event.location} failed: $error")
            }
        }
    }
}
