/*
 * Connects the StartApp SDK to the mediation layer as an AdProvider. prepareSettings fills the
 * application id. initMain then runs initSdk on the main thread through call(), turns off the
 * SDK's splash and automatic interstitials, and reports initialization as delayed rather than
 * finished. The banner agent builds a new BannerStandard when the size changes or no ad is ready,
 * and destroys the previous WebView first. The interstitial agent creates a new StartAppAd on each
 * request and loads it on the main thread. Both agents report errors ending in "[204]" as "No
 * Fill".
 */
package com.cleversolutions.internal.adapters

import android.view.View
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.ads.mediation.AdProvider
import com.cleversolutions.ads.mediation.NetworkWrapper
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.logException
import com.startapp.android.publish.ads.banner.BannerListener
import com.startapp.android.publish.ads.banner.bannerstandard.BannerStandard
import com.startapp.android.publish.adsCommon.Ad
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.StartAppSDK
import com.startapp.android.publish.adsCommon.VideoListener
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener
import com.startapp.android.publish.common.model.AdPreferences
import java.util.concurrent.Callable

/**
 * Implementing Callable<Unit> lets CallHandler.awaitMain run initSdk on the main thread.
 */
class StartAppProvider : AdProvider, AdsSettings.OptionsListener, Callable<Unit> {

    /**
     * The id is read once, by prepareSettings, and kept once it is non-empty.
     */
    private var appId = ""
    private var listener: NetworkWrapper? = null

    override fun call() {
        initSdk()
    }

    /**
     * This reads a static field by reflection, so it throws when the StartApp SDK is absent.
     */
    override fun getVersionAndVerify(): String {
        return Class.forName("com.startapp.android.publish.GeneratedConstants")
                .getField("INAPP_VERSION")
                .get(null) as String
    }

    override fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper) {
        if (appId.isEmpty()) {
            appId = info.getString("aplicationID", "ApplicationId")
        }
    }

    override fun initMain(wrapper: NetworkWrapper) {
        listener = wrapper
        if (appId.isEmpty()) {
            wrapper.onInitialized(false, "App id is empty")
            return
        }
        // The subscription sends later consent changes to onConsentChanged. awaitMain then runs
        // call(), and so initSdk, on the main thread before the rest of setup continues.
        wrapper.settings.optionChangedEvent.add(this)
        // Init on main thread
        CallHandler.awaitMain(30, this)

        StartAppAd.disableSplash()
        StartAppAd.disableAutoInterstitial()

        // No onInitialized(true) is sent here; the wrapper is told instead that initialization is
        // delayed.
        wrapper.onInitializeDelayed()
    }

    private fun initSdk() {
        val activity = CASWeakActivity.instance?.get()
        val settings = listener?.settings
        // Consent is applied before init. It is false when the settings are missing or consent is
        // not exactly true.
        onConsentChanged(settings?.consent == true)

        StartAppSDK.init(activity, appId, false)
    }

    override fun onConsentChanged(consent: Boolean) {
        // The current time is passed as the consent timestamp, and the same call runs on every
        // consent change.
        StartAppSDK.setUserConsent(CASWeakActivity.instance?.context,
                "pas", System.currentTimeMillis(), consent)
    }

    override fun onNativeDebugChanged(debug: Boolean) {
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
    }

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        return BannerAgent()
    }

    override fun initInterstitial(info: MediationInfo): AdAgent {
        // Interstitial and rewarded use the same agent and differ only in AdMode; both pass a null
        // tag to showAd.
        return InterstitialAgent(StartAppAd.AdMode.AUTOMATIC, null)
    }

    override fun initRewarded(info: MediationInfo): AdAgent {
        return InterstitialAgent(StartAppAd.AdMode.REWARDED_VIDEO, null)
    }

    private class BannerAgent : AdBannerAgent(true), BannerListener, Callable<BannerStandard> {

        private var view: BannerStandard? = null

        override fun getView() = view

        override fun requestAd(): String? {
            // The loaded ad is reused only when the size is unchanged and an ad is ready. For
            // example, switching from 320x50 to 728x90 always builds a new banner.
            if (loadedSize == size && isAdReady()) onAdLoaded()
            else {
                loadedSize = size
                // Create view on main thread.
                val banner: BannerStandard = CallHandler.awaitMain(30, this)

                // The banner loads at the requested width and height but stays hidden until showAd
                // calls showBanner.
                banner.setBannerListener(this)
                banner.loadAd(size.w, size.h)
                // Hide banner default
                banner.hideBanner()
                view = banner
                return super.requestAd()
            }
            return null
        }

        /**
         * Runs on the main thread. It destroys the previous banner's WebView before building a
         * replacement. Errors there are logged, not thrown, so a new banner is still returned,
         * with test mode following isDemo().
         */
        override fun call(): BannerStandard {
            try {
                // Destroy previous WebView
                val oldView = view
                if (oldView != null) {
                    val webView = oldView.webView
                    if (webView != null) {
                        webView.onPause()
                        webView.stopLoading()
                        webView.destroy()
                    }
                }
            } catch (ex: Throwable) {
                ex.logException(tag = "StartApp Banner")
            }
            val ap = AdPreferences()
            ap.setTestMode(isDemo())
            return BannerStandard(CASWeakActivity.instance!!.get(), false, ap)
        }

        override fun showAd() {
            super.showAd()
            view!!.showBanner()
        }

        override fun hideAd() {
            super.hideAd()
            view?.hideBanner()
        }

        override fun getNetwork(): AdNetwork {
            return AdNetwork.StartApp
        }

        override fun getVersionInfo(): String {
            return "4.4.1"
        }

        override fun onClick(ad: View?) {
            onAdClicked()
        }

        override fun onFailedToReceiveAd(ad: View?) {
            // The banner is hidden on failure. A null message, or one not ending in "[204]", is
            // passed through unchanged; otherwise "No Fill" is reported.
            view?.hideBanner()
            val message = view?.errorMessage
            if (message == null || !message.endsWith("[204]"))
                onAdFailedToLoad(message)
            else onAdFailedToLoad("No Fill")
        }

        override fun onReceiveAd(ad: View?) {
            onAdLoaded()
        }

        override fun onImpression(ad: View?) {

        }

        override fun onRefreshed() {
            // Destroy WebView on main thread Async
            val oldView = view
            if (oldView != null) {
                val webView = oldView.webView
                if (webView != null) {
                    CallHandler.main {
                        webView.onPause()
                        webView.stopLoading()
                        webView.destroy()
                    }
                }
            }
            view = null
        }
    }

    /**
     * A new StartAppAd is built on each request and loaded on the main thread through call().
     * showAd needs a prior requestAd, because it dereferences startAppAd with !!.
     */
    private class InterstitialAgent(val mode: StartAppAd.AdMode, val tag: String?) : AdAgent(),
        AdEventListener, AdDisplayListener, VideoListener, Callable<Unit> {

        private var startAppAd: StartAppAd? = null
        override fun getView(): Any? = null

        override fun call() {
            loadStartAppAd()
        }

        override fun requestAd(): String? {
            val ad = StartAppAd(CASWeakActivity.instance?.context)
            // Only rewarded mode registers the video listener, which reports completion through
            // onVideoCompleted.
            if (mode == StartAppAd.AdMode.REWARDED_VIDEO) {
                ad.setVideoListener(this)
            }
            startAppAd = ad
            // This waits on the main thread while loading starts, then returns null; the result
            // arrives through onReceiveAd or onFailedToReceiveAd.
            CallHandler.awaitMain(30, this)
            return null
        }

        private fun loadStartAppAd() {
            val ap = AdPreferences()
            // Test mode follows isDemo(), and video is muted when the ad settings ask for muted
            // sounds.
            if (isDemo()) ap.setTestMode(true)
            if (adSettings.mutedAdSounds) ap.muteVideo()
            startAppAd!!.loadAd(mode, ap, this)
        }

        override fun showAd() {
            startAppAd!!.showAd(tag, this)
        }

        override fun getNetwork(): AdNetwork {
            return AdNetwork.StartApp
        }

        override fun getVersionInfo(): String {
            return "4.4.1"
        }

        override fun onFailedToReceiveAd(ad: Ad?) {
            // A null ad reports a null message; an error ending in "[204]" is reported as "No
            // Fill".
            if (ad == null || ad.errorMessage?.endsWith("[204]") != true)
                onAdFailedToLoad(ad?.errorMessage)
            else onAdFailedToLoad("No Fill")
        }

        override fun onReceiveAd(ad: Ad?) {
            onAdLoaded()
        }

        override fun adHidden(ad: Ad?) {
            onAdClosed()
        }

        override fun adDisplayed(ad: Ad?) {
            onAdShown()
        }

        override fun adNotDisplayed(ad: Ad?) {
            // A display failure is reported through showFailed with -1L, and a missing message
            // becomes "Unknown error".
            showFailed(ad?.errorMessage ?: "Unknown error", -1L)
        }

        override fun adClicked(ad: Ad?) {
            onAdClicked()
        }

        override fun onVideoCompleted() {
            onAdCompleted()
        }
    }
}
