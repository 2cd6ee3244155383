/*
 * Connects Google Ad Manager publisher ads to the AdProvider contract. No SDK start-up happens
 * here: prepareSettings defaults loading to one request at a time, and initMain reports success at
 * once. The banner and interstitial agents create their SDK objects in requestAd, then pass
 * themselves as a Callable to CallHandler.awaitMain. Their call() attaches a listener built by
 * AdmobProvider and loads a publisher request built from adSettings. Rewarded ads reuse
 * AdmobProvider.RewardedAgent, tagged with the AdManager network.
 */
package com.cleversolutions.internal.adapters

import android.graphics.Color

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.LoadingNetMode
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.ads.mediation.AdProvider
import com.cleversolutions.ads.mediation.NetworkWrapper
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd

import java.util.concurrent.Callable

class GoogleAdProvider : AdProvider {

    override fun getVersionAndVerify(): String {
        // The version is the implementationVersion of the package of the interstitial class. The
        // assertion throws if no package is defined.
        return Class.forName("com.google.android.gms.ads.doubleclick.PublisherInterstitialAd")
            .getPackage()!!.implementationVersion
    }

    override fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper) {
        info.loadingModeDefault = LoadingNetMode.OneRequestAtTime
    }

    override fun initMain(wrapper: NetworkWrapper) {
        // Success is reported without any SDK call.
        wrapper.onInitialized(true)
    }

    override fun initBanner(info: MediationInfo): AdBannerAgent {
        val adUnit = info.getString("banner_AdUnit", "/6499/example/banner")
        return BannerAgent(adUnit)
    }

    override fun initInterstitial(info: MediationInfo): AdAgent {
        val adUnit = info.getString("inter_AdUnit", "/6499/example/interstitial")
        return InterstitialAgent(adUnit)
    }

    override fun initRewarded(info: MediationInfo): AdAgent {
        val adUnit = info.getString("reward_AdUnit", "/6499/example/rewarded-video")
        // Reuses AdmobProvider's rewarded agent, so its behaviour follows that class and only the
        // network tag differs.
        return AdmobProvider.RewardedAgent(adUnit, AdNetwork.AdManager)
    }

    private class BannerAgent(val adUnit: String) : AdBannerAgent(false),
        Callable<Any> {

        private var view: PublisherAdView? = null
        /**
         * Built once per agent around this agent, and attached again to the view on every call().
         */
        private val listener = AdmobProvider.AdListenerAgent(this)

        init {
            if (adUnit.isEmpty()) throw Exception("Empty ad unit")
        }

        override fun getView() = view

        override fun getNetwork() = AdNetwork.AdManager

        override fun getVersionInfo() = ""

        /**
         * Showing resumes the view and hiding pauses it. Both calls are no-ops while no view
         * exists.
         */
        override fun showAd() {
            view?.resume()
        }

        override fun hideAd() {
            super.hideAd()
            view?.pause()
        }

        override fun requestAd(): String? {
            // The view is rebuilt when the requested size differs from the last one or no view
            // exists. For example, if the size changes from one value to another, the old view is
            // disposed, the new size is recorded, and a transparent view is created with the
            // converted size.
            if (size != loadedSize || view == null) {
                disposeAd()
                loadedSize = size
                val view = PublisherAdView(CASWeakActivity.instance!!.context)
                this.view = view
                view.setBackgroundColor(Color.TRANSPARENT)
                view.setAdSizes(AdmobProvider.convertSize(size))
                view.adUnitId = adUnit
            } else if (isAdReady()) {
                onAdLoaded()
                return null
            }
            // Both a freshly built view and a same-size view that is not ready reach this point
            // and trigger a load. The result comes from the base requestAd.
            CallHandler.awaitMain(30, this)
            return super.requestAd()
        }

        override fun call() {
            // The view must already have been set by requestAd. It is paused before the listener
            // is set and the load starts.
            val view = getView()!!
            view.pause()
            view.adListener = listener
            view.loadAd(AdmobProvider.createPublisherRequest(adSettings))
        }

        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread()
            view = null
        }

        override fun onDestroyMainThread(lastView: Any) {
            if (lastView is PublisherAdView) {
                lastView.destroy()
            }
        }

    }

    private class InterstitialAgent(val adUnit: String) : AdAgent(),
        Callable<Any> {

        private var view: PublisherInterstitialAd? = null
        private val listener = AdmobProvider.AdListenerAgent(this)

        init {
            if (adUnit.isEmpty()) throw Exception("Empty ad unit")
        }

        override fun getView() = view

        override fun getNetwork() = AdNetwork.AdManager

        override fun getVersionInfo() = ""

        override fun requestAd(): String? {
            // Each request replaces the previous interstitial with a new object. The context is
            // null when no activity is tracked.
            val view = PublisherInterstitialAd(CASWeakActivity.instance?.context)
            view.adUnitId = adUnit
            this.view = view
            CallHandler.awaitMain(30, this)
            return null
        }

        override fun call() {
            val view = getView()!!
            view.adListener = listener
            view.loadAd(AdmobProvider.createPublisherRequest(adSettings))
        }

        override fun isAdReady(): Boolean {
            val view = getView()
            return view != null && view.isLoaded
        }

        override fun isAdCached(): Boolean {
            // Counts as cached only while an interstitial object exists, in addition to the base
            // check.
            return getView() != null && super.isAdCached()
        }

        override fun showAd() {
            // Requires a view from requestAd, or the assertion throws.
            view!!.show()
        }

    }
}
