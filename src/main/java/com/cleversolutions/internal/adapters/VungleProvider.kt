/*
 * Connects the Vungle SDK to the mediation layer. The provider reads an app ID from the mediation
 * settings, initializes the SDK with itself as the callback, and reports the result to the
 * NetworkWrapper it keeps as its listener. prepareSettings must run before initMain, because
 * initMain fails at once while appId is empty. Interstitial and rewarded ads share one agent class
 * that loads and plays a placement through static Vungle calls, while banners use a separate agent
 * that fetches a VungleBanner view after each load. Consent from the wrapper's settings is sent to
 * the SDK after a successful init and on each later change.
 */
package com.cleversolutions.internal.adapters

import android.view.Gravity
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
import com.cleversolutions.basement.logException
import com.vungle.warren.AdConfig
import com.vungle.warren.Banners
import com.vungle.warren.InitCallback
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.VungleBanner
import com.vungle.warren.error.VungleException

internal class VungleProvider : AdProvider, InitCallback,
    AdsSettings.OptionsListener {

    /**
     * Set by initMain and read by the SDK callbacks; while it is null, onSuccess and onError
     * report nothing.
     */
    private var listener: NetworkWrapper? = null
    /**
     * Once this is non-empty, prepareSettings keeps it and no longer reads the mediation info.
     */
    private var appId: String = ""

    override fun getVersionAndVerify(): String {
        return Class.forName("com.vungle.warren.BuildConfig")
            .getField("VERSION_NAME").get(null) as String
    }

    override fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper) {
        // The built-in default is used when the mediation info has no ApplicationID entry.
        if (appId.isEmpty()) appId =
            info.getString("ApplicationID", "5d08f73dcf7fcd0018c2b1d2")
    }

    override fun initMain(wrapper: NetworkWrapper) {
        listener = wrapper
        if (appId.isEmpty()) {
            wrapper.onInitialized(false, "App ID Not Found")
        } else {
            Vungle.init(appId, CASWeakActivity.instance!!.context, this)
        }
    }

    override fun onSuccess() {
        listener?.let {
            // Consent is applied before success is reported, so ads requested right after init
            // already carry it.
            onConsentChanged(it.settings.consent)
            it.onInitialized(true)
        }
    }

    override fun onError(exception: VungleException?) {
        // Retry initialization after a delay on error code 9
        try {
            listener?.let {
                if (exception != null && exception.exceptionCode == 9)
                    // The retry reuses the same wrapper and runs 20000 ms later, but the failure
                    // is still reported below right away.
                    CallHandler.post(20000L) {
                        initMain(it)
                    }
            }
        } catch (cce: ClassCastException) {
            cce.logException("Vungle")
        }

        listener?.onInitialized(false, exception?.localizedMessage
            ?: "Unknown error")
    }

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        return BannerAgent(info.getString("banner_PlacementID", "TESTBANNER-8813708"))
    }

    override fun initInterstitial(info: MediationInfo): AdAgent {
        // Rewarded ads below use the same agent class; only the placement key and its default
        // differ.
        return InterstitialAgent(info.getString("inter_PlacementID", "INTERSECOND-0096367"),
            this)
    }

    override fun initRewarded(info: MediationInfo): AdAgent {
        return InterstitialAgent(
            info.getString("reward_PlacementID", "REWARDEDFIRST-0141133"),
            this
        )
    }

    override fun onConsentChanged(consent: Boolean) {
        // The string "1.0" is passed to the SDK as the consent message version.
        Vungle.updateConsentStatus(if (consent) Vungle.Consent.OPTED_IN
        else Vungle.Consent.OPTED_OUT, "1.0")
    }

    override fun onAutoCacheAdAvailable(placementId: String?) {}

    override fun onMuteAdSoundsChanged(muted: Boolean) {}

    override fun onNativeDebugChanged(debug: Boolean) {}

    /**
     * Holding the provider lets load errors reach its init error handling.
     */
    private class InterstitialAgent(
        val placement: String,
        private val provider: VungleProvider
    ) : AdAgent(), LoadAdCallback, PlayAdCallback {

        init {
            // An empty placement throws here, so initInterstitial or initRewarded fails instead of
            // returning an agent.
            if (placement.isEmpty()) throw Exception("Empty placement")
        }

        override fun isAdReady(): Boolean {
            return Vungle.canPlayAd(placement)
        }

        override fun requestAd(): String? {
            // The result arrives later through onAdLoad or onError; returning null means there is
            // no immediate failure message.
            Vungle.loadAd(placement, this)
            return null
        }

        override fun showAd() {
            Vungle.playAd(placement, null, this)
        }

        override fun getNetwork(): AdNetwork = AdNetwork.Vungle

        override fun getVersionInfo(): String = "6.5.3"

        override fun onAdLoad(id: String?) {
            // Callbacks are matched by placement ID, and calls for any other ID are ignored.
            if (id == placement) onAdLoaded()
        }

        override fun onError(id: String?, cause: VungleException?) {
            // Error code 9 is passed to the provider's initialization error handling
            if (cause != null && cause.exceptionCode == 9) provider.onError(cause)
            else if (id == placement)
                // Code 1 is reported as "No Fill"; any other cause passes its message, or "Unknown
                // error" when the cause is null.
                if (cause != null && cause.exceptionCode == 1) onAdFailedToLoad("No Fill")
                else onAdFailedToLoad(cause?.localizedMessage ?: "Unknown error")
        }

        override fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean) {
            if (id == placement) {
                // A single end callback can fire several events in order. For example,
                // completed=true with isCTAClicked=false gives onAdCompleted and then onAdClosed.
                if (isCTAClicked) onAdClicked()
                if (completed) onAdCompleted()
                onAdClosed()
            }
        }

        override fun onAdStart(id: String?) {
            if (id == placement) onAdShown()
        }

        override fun getView(): Any? = null
    }

    private class BannerAgent(
        val placementId: String
    ) : AdBannerAgent(true), LoadAdCallback, PlayAdCallback {

        /**
         * Holds the view from the last successful load until disposeAd clears it.
         */
        private var bannerView: VungleBanner? = null

        override fun getView(): VungleBanner? {
            return bannerView
        }

        fun setView(value: VungleBanner?) {
            bannerView = value
        }

        override fun getNetwork(): AdNetwork = AdNetwork.Vungle

        override fun getVersionInfo(): String = "6.5.3"

        override fun requestAd(): String? {
            // Smart banners are rejected with a message before any SDK call.
            if (size == AdSize.SmartBanner)
                return "NotSupportedSize"
            loadedSize = size
            // When the base class already reports a ready ad, the existing view is reused without
            // a new SDK load.
            if (isAdReady()) {
                onAdLoaded()
                return null
            }
            // The SDK load always uses AdConfig.AdSize.BANNER; loadedSize was set above to the
            // requested size.
            Banners.loadBanner(placementId, AdConfig.AdSize.BANNER, this)
            return super.requestAd()
        }

        override fun onAdLoad(id: String?) {
            if (id == placementId) {
                // The view is created only after the load callback and is rendered hidden;
                // onAdLoaded fires only when getBanner returned a view.
                setView(Banners.getBanner(placementId, AdConfig.AdSize.BANNER, this))
                getView()?.run {
                    disableLifeCycleManagement(true)
                    renderAd()
                    setAdVisibility(false)
                    setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                    onAdLoaded()
                }
            }
        }

        override fun showAd() {
            super.showAd()
            // The ad becomes visible by changing its visibility, not by rendering it again.
            getView()!!.setAdVisibility(true)
        }

        override fun hideAd() {
            super.hideAd()
            getView()?.run {
                setAdVisibility(false)
            }
        }

        override fun onAdStart(id: String?) {}

        override fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean) {
            // Only clicks are forwarded; banner start and completion events are ignored.
            if (isCTAClicked) onAdClicked()
        }

        override fun onError(id: String?, exception: VungleException?) {
            if (id == placementId)
                if (exception != null && exception.exceptionCode == 1) onAdFailedToLoad("No Fill")
                else onAdFailedToLoad(exception?.localizedMessage ?: "Unknown error")
        }

        override fun disposeAd() {
            // The current view is destroyed through onDestroyMainThread before its reference is
            // dropped.
            destroyMainThread()
            setView(null)
            super.disposeAd()
        }

        override fun onDestroyMainThread(lastView: Any) {
            if (lastView is VungleBanner) lastView.destroyAd()
        }

        /**
         * Each refresh disposes the current banner, so the next requestAd starts a fresh load.
         */
        override fun onRefreshed() {
            disposeAd()
        }
    }

}
