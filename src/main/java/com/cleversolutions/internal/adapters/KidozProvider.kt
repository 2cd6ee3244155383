/*
 * Connects the Kidoz SDK to the mediation layer as an AdProvider. prepareSettings must run before
 * initMain, because it fills the app id and token that initMain checks before it starts the SDK.
 * The wrapper stored by initMain is the only channel through which the SDK's init callbacks reach
 * the mediation layer. Banner, interstitial and rewarded requests are served by two nested agents.
 * Each agent wraps a Kidoz view and turns Kidoz listener callbacks into the agent lifecycle calls
 * onAdLoaded, onAdFailedToLoad, onAdShown, onAdClosed and onAdCompleted.
 */
package com.cleversolutions.internal.adapters

import android.app.Activity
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
import com.kidoz.sdk.api.KidozInterstitial
import com.kidoz.sdk.api.KidozSDK
import com.kidoz.sdk.api.interfaces.SDKEventListener
import com.kidoz.sdk.api.ui_views.interstitial.BaseInterstitial
import com.kidoz.sdk.api.ui_views.kidoz_banner.KidozBannerListener
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.KidozBannerView
import java.util.concurrent.Callable

class KidozProvider : AdProvider, SDKEventListener, AdsSettings.OptionsListener {

    /**
     * The id and token are read once, by prepareSettings, and are kept across later calls while
     * both stay non-empty.
     */
    private var appId = ""
    private var appToken = ""
    /**
     * This is set in initMain. It stays null before then, so onInitError and onInitSuccess report
     * nothing if they arrive earlier.
     */
    private var listener: NetworkWrapper? = null

    /**
     * The class and method are found by reflection, so this throws when the Kidoz SDK is not on
     * the classpath; otherwise it returns the SDK's version string.
     */
    override fun getVersionAndVerify(): String {
        return Class.forName("com.kidoz.sdk.api.KidozSDK")
                .getMethod("getSDKVersion")
                .invoke(null) as String
    }

    override fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper) {
        // The values are re-read only while either one is empty, so once both are set, later
        // MediationInfo values are ignored.
        if (appId.isEmpty() || appToken.isEmpty()) {
            appId = info.getString("AppID", "YOUR_KIDOZ_APP_ID")
            appToken = info.getString("Token", "YOUR_KIDOZ_APP_TOKEN")
        }
    }

    override fun initMain(wrapper: NetworkWrapper) {
        // The wrapper is stored before the credential check so that the failure path and the later
        // SDK callbacks all report through it.
        listener = wrapper
        if (appId.isEmpty() || appToken.isEmpty()) {
            wrapper.onInitialized(false, "App ID or Token Not Found")
            return
        }
        // The current debug flag is applied now, and the subscription passes later option changes
        // to onNativeDebugChanged and the other listener methods.
        onNativeDebugChanged(wrapper.settings.debugMode)
        wrapper.settings.optionChangedEvent.add(this)

        // The listener is registered before initialize so that the success or error callback
        // reaches this provider; the activity passed in is null if the weak reference has been
        // cleared.
        KidozSDK.setSDKListener(this)
        KidozSDK.initialize(CASWeakActivity.instance?.get(), appId, appToken)
    }

    override fun onInitError(error: String?) {
        // A null SDK error is reported as an empty message.
        listener?.onInitialized(false, error ?: "")
    }

    override fun onInitSuccess() {
        listener?.onInitialized(true)
    }

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        return BannerAgent()
    }

    override fun initInterstitial(info: MediationInfo): AdAgent {
        return InterstitialAgent(KidozInterstitial.AD_TYPE.INTERSTITIAL,
                CASWeakActivity.instance?.get())
    }

    override fun initRewarded(info: MediationInfo): AdAgent {
        return InterstitialAgent(KidozInterstitial.AD_TYPE.REWARDED_VIDEO,
                CASWeakActivity.instance?.get())
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {

    }

    override fun onConsentChanged(consent: Boolean) {

    }

    override fun onNativeDebugChanged(debug: Boolean) {
        KidozSDK.setLoggingEnabled(debug)
    }

    /**
     * The banner view is created lazily on the main thread through call() and reused across
     * requests until disposeAd or onRefreshed sets it to null.
     */
    private class BannerAgent : AdBannerAgent(true), KidozBannerListener,
        Callable<KidozBannerView> {

        /**
         * This is set by requestAd and cleared by the first no-offer or error callback, so only
         * one failure is reported per request.
         */
        private var isWaitResponse = false

        private var view: KidozBannerView? = null

        override fun getView() = view

        override fun showAd() {
            super.showAd()
            view!!.show()
        }

        override fun hideAd() {
            super.hideAd()
            view?.hide()
        }

        override fun requestAd(): String? {
            // Smart banners and anything smaller than 320x50 are refused. For example, 300x250
            // fails on width, while 728x90 passes.
            if (size == AdSize.SmartBanner || size.w < 320 || size.h < 50)
                return "NotSupportedSize"
            loadedSize = size
            isWaitResponse = true
            var content = view
            if (content == null) {
                // The view is built on the main thread by call(). Its listener and layout are set
                // only when it is first created.
                content = CallHandler.awaitMain(30, this)
                view = content
                content.setKidozBannerListener(this)
                content.setLayoutWithoutShowing()
            }
            content.load()
            // If the view is already ready after load(), success is reported at once. Otherwise
            // the base result is returned and success comes later through onBannerReady.
            if (isAdReady())
                onAdLoaded()
            else return super.requestAd()
            return null
        }

        override fun call(): KidozBannerView {
            // Create instance banner view
            return KidozSDK.getKidozBanner(CASWeakActivity.instance!!.get())
        }

        override fun getNetwork() = AdNetwork.Kidoz

        override fun getVersionInfo() = KidozSDK.getSDKVersion()

        override fun onBannerReady() {
            onAdLoaded()
        }

        override fun onBannerViewAdded() {
        }

        /**
         * Clearing the view makes the next requestAd build a fresh one. The old view is destroyed
         * in onDestroyMainThread, which acts only on KidozBannerView instances.
         */
        override fun disposeAd() {
            super.disposeAd()
            super.destroyMainThread()
            view = null
        }

        override fun onDestroyMainThread(lastView: Any) {
            if (lastView is KidozBannerView)
                lastView.destroy()
        }

        override fun onBannerNoOffers() {
            if (isWaitResponse) {
                isWaitResponse = false
                onAdFailedToLoad("No Fill")
            }
        }

        override fun onBannerError(error: String?) {
            if (isWaitResponse) {
                isWaitResponse = false
                onAdFailedToLoad(error)
            }
        }

        /**
         * A closed banner is reported as a load failure, with 0f as the second argument.
         */
        override fun onBannerClose() {
            onAdFailedToLoad("Internal closed", 0f)
        }

        override fun onRefreshed() {
            // Destroy this view
            disposeAd()
        }
    }

    /**
     * One KidozInterstitial of the given type is created with the agent. The context may be null
     * when no activity is held.
     */
    private class InterstitialAgent(val type: KidozInterstitial.AD_TYPE, context: Activity?) :
        AdAgent(), BaseInterstitial.IOnInterstitialEventListener,
        BaseInterstitial.IOnInterstitialRewardedEventListener {

        private val view: KidozInterstitial = KidozInterstitial(context, type)

        override fun getView() = view

        init {
            view.setOnInterstitialEventListener(this)
            // Only rewarded agents register the rewarded listener, so only they can reach
            // onAdCompleted through onRewardReceived.
            if (type == KidozInterstitial.AD_TYPE.REWARDED_VIDEO)
                view.setOnInterstitialRewardedEventListener(this)
        }

        override fun showAd() {
            view.show()
        }

        /**
         * This always returns null; when the ad is not ready yet, the outcome arrives through
         * onReady, onLoadFailed or onNoOffers.
         */
        override fun requestAd(): String? {
            if (isAdReady()) onAdLoaded()
            else view.loadAd()
            return null
        }

        /**
         * An interstitial counts as ready once it is loaded. A rewarded video also needs a network
         * connection, so a loaded rewarded ad with no connection reports false.
         */
        override fun isAdReady(): Boolean =
            view.isLoaded && (type == KidozInterstitial.AD_TYPE.INTERSTITIAL
                    || CallHandler.isNetworkConnected())

        override fun getNetwork() = AdNetwork.Kidoz

        override fun getVersionInfo() = KidozSDK.getSDKVersion()

        override fun onReady() {
            onAdLoaded()
        }

        override fun onLoadFailed() {
            onAdFailedToLoad("Load Failed")
        }

        override fun onNoOffers() {
            onAdFailedToLoad("No Fill")
        }

        override fun onOpened() {
            onAdShown()
        }

        override fun onClosed() {
            onAdClosed()
        }

        override fun onRewardedStarted() {
            log("Rewarded Started")
        }

        override fun onRewardReceived() {
            onAdCompleted()
        }
    }
}
