/*
 * Connects the Yandex Mobile Ads SDK to the mediation framework. The provider checks that the SDK
 * is present, passes consent and debug settings to it, and creates one agent per ad format. Each
 * agent builds a new SDK ad object in requestAd, keeps it in view, and turns SDK listener
 * callbacks into base-class events: loaded, failed, shown, closed, clicked and completed.
 * disposeAd frees the object through destroyMainThread, whose onDestroyMainThread callback
 * destroys the last object. Requests read the context from CASWeakActivity.instance, which must be
 * non-null at that moment.
 */
package com.cleversolutions.internal.adapters

import android.content.res.Configuration
import android.graphics.Color
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.LoadingNetMode
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.ads.mediation.AdProvider
import com.cleversolutions.ads.mediation.NetworkWrapper
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.logException
import com.yandex.mobile.ads.AdEventListener
import com.yandex.mobile.ads.AdRequest
import com.yandex.mobile.ads.AdRequestError
import com.yandex.mobile.ads.AdView
import com.yandex.mobile.ads.InterstitialAd
import com.yandex.mobile.ads.InterstitialEventListener
import com.yandex.mobile.ads.MobileAds
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener
import com.yandex.mobile.ads.AdSize as YSize

class YandexProvider : AdProvider, AdsSettings.OptionsListener {

    override fun getVersionAndVerify(): String {
        // Check that dependency is contained
        val method = Class.forName("com.yandex.mobile.ads.MobileAds").getMethod("getLibraryVersion")
        return method.invoke(null) as String
    }

    override fun initMain(wrapper: NetworkWrapper) {
        // Logging is only switched on here. When debugMode is false, the SDK logging state is left
        // unchanged.
        if (wrapper.settings.debugMode) onNativeDebugChanged(true)
        onConsentChanged(wrapper.settings.consent)
        // After registration, later consent or debug changes come back through the overrides
        // below.
        wrapper.settings.optionChangedEvent.add(this)
        // Success is reported at once, without waiting for any asynchronous SDK start-up.
        wrapper.onInitialized(true)
    }

    override fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper) {
        info.loadingModeDefault = LoadingNetMode.OneRequestAtTime
    }

    override fun onConsentChanged(consent: Boolean) {
        MobileAds.setUserConsent(consent)
    }

    override fun onNativeDebugChanged(debug: Boolean) {
        MobileAds.enableLogging(debug)
    }

    /**
     * Mute changes are not passed on to the SDK.
     */
    override fun onMuteAdSoundsChanged(muted: Boolean) {}


    // Banner

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        // The demo block id is used only when the "banner_id" key is absent. A stored empty value
        // makes the BannerAgent constructor throw.
        return BannerAgent(info.getString("banner_id", "R-M-DEMO-320x50-app_install"))
    }

    private class BannerAgent(val placement: String) : AdBannerAgent(false), AdEventListener {

        override fun getNetwork() = AdNetwork.Yandex

        override fun getVersionInfo(): String = MobileAds.getLibraryVersion()

        init {
            // An empty id fails at construction, so no agent exists that could request with a
            // blank block id.
            if (placement.isEmpty()) throw Exception("Empty placement")
        }

        private var view: AdView? = null

        override fun getView() = view
        fun setView(value: AdView?) {
            view = value
        }

        override fun requestAd(): String? {
            // Smart banners are refused with this string and no load is started.
            if (size == AdSize.SmartBanner) return "NotSupportedSize"
            // If an ad is already ready, the loaded event is reported again and no new request is
            // made.
            if (isAdReady()) {
                onAdLoaded()
                return null
            }
            loadedSize = size
            try {
                // The old view is destroyed first. Any exception is logged rather than thrown, so
                // the new request still goes ahead.
                view?.destroy()
            } catch (e: Throwable) {
                e.logException(message = "Yandex destroy")
            }
            // The !! throws if no activity is being tracked.
            val view = AdView(CASWeakActivity.instance!!.context)
            view.blockId = placement
            // Only an exact 320x50 uses the fixed SDK size. For example, 300x250 goes to
            // flexibleSize(300, 250).
            if (size.w == 320 && size.h == 50) {
                view.setAdSize(YSize.BANNER_320x50)
            } else {
                view.setAdSize(YSize.flexibleSize(size.w, size.h))
            }
            view.setAdEventListener(this)
            view.setBackgroundColor(Color.TRANSPARENT)
            view.autoRefreshEnabled = true
            view.loadAd(AdRequest.builder().build())
            setView(view)
            // The return value comes from the base banner logic, unlike the other agents, which
            // return null.
            return super.requestAd()
        }

        override fun onAdShown() {
            super.onAdShown()
            // The view resumes after the base show handling. hideAd pauses it before the base
            // handling runs, so the view runs only while it is shown.
            view?.resume()
        }

        override fun hideAd() {
            view?.pause()
            super.hideAd()
        }

        override fun disposeAd() {
            super.disposeAd()
            // The view is cleared only after destroyMainThread. onDestroyMainThread then receives
            // this view and destroys it; anything that is not an AdView is ignored by the as?
            // cast.
            destroyMainThread()
            setView(null)
        }

        override fun onDestroyMainThread(lastView: Any) {
            (lastView as? AdView)?.destroy()
        }

        // Ad Events
        override fun onAdLoaded() {
            super.onAdLoaded()
        }

        override fun onAdFailedToLoad(error: AdRequestError) {
            // Error code 4 is reported as "No Fill". Every other code passes on the SDK's
            // description.
            if (error.code == 4) {
                onAdFailedToLoad("No Fill")
            } else {
                onAdFailedToLoad(error.description)
            }
        }

        /**
         * Leaving the app is counted as a click. The SDK's open and close callbacks are ignored.
         */
        override fun onAdLeftApplication() {
            onAdClicked()
        }

        override fun onAdClosed() {
        }

        override fun onAdOpened() {
        }
    }


    // Interstitial

    override fun initInterstitial(info: MediationInfo): AdAgent {
        // In demo mode the block id follows the current orientation. Landscape selects 480x320;
        // any other value, including undefined, selects 320x480.
        val placement = if (info.isDemo) {
            val orientation = CASWeakActivity.instance!!.context
                .resources.configuration.orientation
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                "R-M-DEMO-480x320"
            } else {
                "R-M-DEMO-320x480"
            }
        } else {
            // The empty default means a missing "inter_id" makes the constructor throw.
            info.getString("inter_id", "")
        }
        return InterstitialAgent(placement)
    }

    private class InterstitialAgent(val placement: String) : AdAgent(),
        InterstitialEventListener {

        override fun getNetwork() = AdNetwork.Yandex

        override fun getVersionInfo(): String = MobileAds.getLibraryVersion()

        init {
            if (placement.isEmpty()) throw Exception("Empty placement")
        }

        private var view: InterstitialAd? = null

        override fun getView() = view
        fun setView(value: InterstitialAd?) {
            view = value
        }

        override fun requestAd(): String? {
            val context = CASWeakActivity.instance!!.context
            val view = InterstitialAd(context)
            view.blockId = placement
            view.setInterstitialEventListener(this)
            // Returns null straight away. The load result arrives later through the listener
            // callbacks.
            view.loadAd(AdRequest.builder().build())
            setView(view)
            return null
        }

        override fun isAdReady(): Boolean {
            // The ad counts as ready only when it is loaded and the network is connected. With no
            // view, the result is false.
            return view?.isLoaded == true && CallHandler.isNetworkConnected()
        }

        override fun showAd() {
            // The !! throws if this is called before requestAd or after disposeAd.
            view!!.show()
        }

        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread()
            setView(null)
        }

        override fun onDestroyMainThread(lastView: Any) {
            (lastView as? InterstitialAd)?.destroy()
        }

        // Ad Events
        override fun onInterstitialLoaded() {
            onAdLoaded()
        }

        override fun onInterstitialFailedToLoad(error: AdRequestError?) {
            if (error != null) {
                if (error.code == 4) {
                    onAdFailedToLoad("No Fill")
                } else {
                    onAdFailedToLoad(error.description)
                }
            } else {
                // A null error is still reported as a failure, using a fixed message.
                onAdFailedToLoad("Unknown error")
            }
        }

        override fun onInterstitialShown() {
            onAdShown()
        }

        override fun onInterstitialDismissed() {
            // Dismissal is what closes the agent. The SDK's onAdOpened does nothing.
            onAdClosed()
        }

        override fun onAdLeftApplication() {
            onAdClicked()
        }

        override fun onAdOpened() {
        }
    }


    // Rewarded

    override fun initRewarded(info: MediationInfo): AdAgent {
        // Like the banner, the demo id applies only when the "reward_id" key is absent.
        return RewardedAgent(info.getString("reward_id", "R-M-DEMO-rewarded-client-side-rtb"))
    }

    private class RewardedAgent(val placement: String) : AdAgent() {

        override fun getNetwork() = AdNetwork.Yandex

        override fun getVersionInfo(): String = MobileAds.getLibraryVersion()

        init {
            if (placement.isEmpty()) throw Exception("Empty placement")
        }

        private var view: RewardedAd? = null

        override fun getView() = view
        fun setView(value: RewardedAd?) {
            view = value
        }

        override fun requestAd(): String? {
            val context = CASWeakActivity.instance!!.context
            val view = RewardedAd(context)
            view.blockId = placement
            // Every call is qualified with this@RewardedAgent because the listener has methods
            // with the same names. An unqualified onAdLoaded() would call the listener itself and
            // recurse.
            view.setRewardedAdEventListener(object : RewardedAdEventListener {
                override fun onAdLoaded() {
                    this@RewardedAgent.onAdLoaded()
                }

                override fun onAdFailedToLoad(error: AdRequestError?) {
                    if (error != null) {
                        if (error.code == 4) {
                            this@RewardedAgent.onAdFailedToLoad("No Fill")
                        } else {
                            this@RewardedAgent.onAdFailedToLoad(error.description)
                        }
                    } else {
                        this@RewardedAgent.onAdFailedToLoad("Unknown error")
                    }
                }

                override fun onAdShown() {
                    this@RewardedAgent.onAdShown()
                }

                override fun onAdDismissed() {
                    this@RewardedAgent.onAdClosed()
                }

                override fun onRewarded(reward: Reward) {
                    // The Reward contents are ignored; any reward just marks the ad as completed.
                    this@RewardedAgent.onAdCompleted()
                }

                override fun onAdLeftApplication() {
                    this@RewardedAgent.onAdClicked()
                }

                // The SDK's onAdClosed is ignored. The agent's close is reported from
                // onAdDismissed.
                override fun onAdClosed() {
                }

                override fun onAdOpened() {
                }
            })
            view.loadAd(AdRequest.builder().build())
            setView(view)
            return null
        }

        override fun isAdReady(): Boolean {
            // Same readiness rule as the interstitial: the ad must be loaded and the network
            // connected.
            return view?.isLoaded == true && CallHandler.isNetworkConnected()
        }

        override fun showAd() {
            view!!.show()
        }

        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread()
            setView(null)
        }

        override fun onDestroyMainThread(lastView: Any) {
            (lastView as? RewardedAd)?.destroy()
        }
    }
}
