/*
 * Links the TargetAd content library to the mediation layer. The provider sets up shared
 * TargetAdManager state once, then creates a Banner agent for banner slots and an Interstitial
 * agent for both interstitial and rewarded slots. Each agent builds a TargetAdKit from its
 * MediationInfo, creates one content object on first request and reuses it, and gets results back
 * through its onAdLoaded, onAdFailedToLoad and click methods. Load failures turn a library code
 * into a message plus a numeric second argument for the base agent. Disposal tears down the view
 * and content around the base agent's own cleanup.
 */
package com.cleversolutions.ads.android.mediation

import android.graphics.Bitmap
import androidx.annotation.Keep
import androidx.annotation.MainThread
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.ads.mediation.AdProvider
import com.cleversolutions.ads.mediation.NetworkWrapper
import com.cleversolutions.ads.targetad.AdApp
import com.cleversolutions.ads.targetad.ContentBanner
import com.cleversolutions.ads.targetad.ContentInterstitial
import com.cleversolutions.ads.targetad.ContentManager
import com.cleversolutions.ads.targetad.TargetAdKit
import com.cleversolutions.ads.targetad.TargetAdLogReceiver
import com.cleversolutions.ads.targetad.TargetAdManager
import com.cleversolutions.ads.targetad.views.TargetView
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.logException
import java.util.concurrent.Callable

@Keep
@Suppress("unused")
class TargetAdProvider : AdProvider, AdsSettings.OptionsListener {

    override fun initMain(wrapper: NetworkWrapper) {
        // The current debug flag is applied before the listener is registered, so logging is
        // correct even if the option never changes later.
        onNativeDebugChanged(wrapper.settings.debugMode)
        wrapper.settings.optionChangedEvent.add(this)
        TargetAdManager.isDemoAdMode = wrapper.manager.isDemoAdMode
        ContentManager.loadData()
        // Initialization is always reported as successful once content data loading has been
        // started.
        wrapper.onInitialized(true)
    }

    override fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper) {}

    override fun initBanner(info: MediationInfo): AdBannerAgent = Banner(info)

    override fun initInterstitial(info: MediationInfo): AdAgent = Interstitial(info, AdType.Interstitial)

    override fun initRewarded(info: MediationInfo): AdAgent = Interstitial(info, AdType.Rewarded)

    override fun onConsentChanged(consent: Boolean) {}

    override fun onNativeDebugChanged(debug: Boolean) {
        TargetAdManager.debugLogEnabled = debug
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {}

    override fun getVersionAndVerify(): String = "1.0"

    class Banner(info: MediationInfo) : AdBannerAgent(true),
        TargetAdLogReceiver {

        private val kit = TargetAdKit.create(info)
        private val label = info.label
        private var content: ContentBanner? = null
        private var firstShown = false
        private var view: TargetView? = null

        init {
            // An empty alias makes the agent unusable, so construction fails at once.
            if (kit.alias.isEmpty()) throw Exception("Empty settings")
            // A plug suffix turns off refreshing and skips cache preparation; any other suffix
            // prepares the banner cache.
            if (kit.suffix == TargetAdKit.plug_suffix) {
                refreshable = false
            } else {
                TargetAdManager.prepareCache(kit, AdType.Banner)
            }
        }

        override fun getView(): TargetView? = view

        fun setView(view: TargetView?) {
            this.view = view
        }

        override fun getNetwork(): AdNetwork = AdNetwork.PSVTarget

        override fun getVersionInfo(): String = ""

        override fun requestAd(): String? {
            super.requestAd()
            // A cached ad is reported as loaded right away, with no new content request.
            if (isAdCached()) {
                onAdLoaded()
            } else {
                try {
                    // The content object is created once and reused by later requests until
                    // disposeAd clears it.
                    var content = content
                    if (content == null) {
                        content = ContentBanner(this, label)
                        this.content = content
                    }
                    // The view is built once through CallHandler.awaitMain and tied to the current
                    // weak activity, which may be null.
                    if (view == null) setView(CallHandler.awaitMain(30, Callable { TargetView(CASWeakActivity.instance?.get(), this) }))
                    content.request(kit)
                } catch (e: Throwable) {
                    e.logException(TargetAdManager.logTag)
                    onAdFailedToLoad(e.localizedMessage)
                }
            }
            return null
        }

        override fun isAdCached(): Boolean {
            // The loaded size is synced to the current size before the base class decides whether
            // the ad is cached.
            loadedSize = size
            return super.isAdCached()
        }

        override fun showAd() {
            // onFirstShown runs once per loaded content. The flag is reset only when a new load
            // reaches a non-null view.
            if (!firstShown) {
                firstShown = true
                content?.onFirstShown()
            }
            super.showAd()
        }

        override fun onRefreshed() {
            // Content is told that its display ended before the base agent refreshes.
            content?.onShownDone()
            super.onRefreshed()
        }

        fun onAdLoaded(appName: String, appIcon: Bitmap?, backgroundImage: Bitmap?) {
            // With no view, nothing is shown and no load is reported.
            view?.let {
                firstShown = false
                CallHandler.awaitMain(30, BannerAdLoadedCallable(it, this, appName, appIcon, backgroundImage))
            }
        }

        fun onAdFailedToLoad(code: Int, message: String) {
            // Fallback case: a specific alias (not any_alias) plus CODE_NO_FILL. That ad is
            // disposed and the failure carries 300.
            val isFallback = kit.alias != TargetAdKit.any_alias && code == TargetAdManager.CODE_NO_FILL
            if (isFallback) disposeAd()
            onAdFailedToLoad(
                TargetAdManager.codeToString(code) + " " + message, when {
                    // Second argument by case: CODE_EXPIRED gives 0, CODE_EARLY_REQUEST gives 5,
                    // the fallback gives 300, and anything else gives -1.
                    code == TargetAdManager.CODE_EXPIRED -> 0f
                    code == TargetAdManager.CODE_EARLY_REQUEST -> 5f
                    isFallback -> 300f
                    else -> -1f
                }
            )
        }

        @MainThread
        fun clickAction() {
            content?.run {
                onClickAd()
                onAdClicked()
                // The market is opened only when the content holds a cached app, using that app's
                // alias and a UTM medium built from the label, the banner type and its suffix.
                cachedApp?.run {
                    TargetAdManager.openMarket(
                        alias,
                        TargetAdManager.getUTMMedium(label, AdType.Banner, suffixOrDef)
                    )
                }
            } ?: warning("Click action received but content is NULL.")
        }

        override fun disposeAd() {
            // The view is destroyed and released first. Errors from content disposal are logged,
            // not thrown, so super.disposeAd always runs.
            view?.destroy()
            view = null
            try {
                content?.dispose()
            } catch (e: Throwable) {
                e.logException(TargetAdManager.logTag)
            }
            content = null
            super.disposeAd()
        }

        override fun ownLog(message: String) {
            // Library log lines are forwarded only while debug logging is on.
            if (TargetAdManager.debugLogEnabled) log(message)
        }
    }

    class Interstitial(info: MediationInfo, private val adType: AdType) : AdAgent(),
        TargetAdLogReceiver {

        private val kit = TargetAdKit.create(info)
        private val label = info.label
        private var handler: ContentInterstitial? = null
        private var isSingleShow = false

        init {
            // As with banners, an empty alias fails construction. Interstitial and rewarded agents
            // always prepare their cache.
            if (kit.alias.isEmpty()) throw Exception("Empty settings")
            TargetAdManager.prepareCache(kit, adType)
        }

        override fun getAdType(): AdType = adType

        override fun getNetwork(): AdNetwork = AdNetwork.PSVTarget

        override fun getVersionInfo(): String = ""

        override fun getView(): Any? = null

        fun onAdDisposed() {
            // Clears the handler and runs base disposal without calling dispose on the handler.
            // The handler is nulled first, so a repeated call does nothing.
            handler?.run {
                handler = null
                super.disposeAd()
            }
        }

        override fun requestAd(): String? {
            // Set again on each request: true whenever the kit targets a specific alias rather
            // than any_alias.
            isSingleShow = kit.alias != TargetAdKit.any_alias
            var content = handler
            if (content == null) {
                content = ContentInterstitial(this, label, adType)
                handler = content
            }
            content.request(kit)
            return null
        }

        override fun showAd() {
            // Throws if no request has been made or the handler was disposed.
            handler!!.showInterstitial(adSettings.mutedAdSounds)
        }

        fun onAdFailedToLoad(code: Int, message: String?) {
            // Every failure disposes the handler first, so the next request builds a new
            // ContentInterstitial.
            disposeAd()
            onAdFailedToLoad(
                TargetAdManager.codeToString(code) + " " + message, when {
                    code == TargetAdManager.CODE_EXPIRED -> 0f
                    code == TargetAdManager.CODE_EARLY_REQUEST -> 5f
                    // Example: a specific alias failing with no fill gives 300, while
                    // CODE_NETWORK_ERROR on the same alias falls through to -1.
                    isSingleShow && code != TargetAdManager.CODE_NETWORK_ERROR -> 300f
                    else -> -1f
                }
            )
        }

        @MainThread
        fun onAdClicked(app: AdApp) {
            onAdClicked()
            TargetAdManager.openMarket(
                app.alias,
                TargetAdManager.getUTMMedium(label, adType, app.suffixOrDef)
            )
        }

        override fun disposeAd() {
            // The base cleanup runs before the handler is released and disposed. This is the
            // reverse of the order in onAdDisposed.
            super.disposeAd()
            handler?.run {
                handler = null
                dispose()
            }
        }

        override fun ownLog(message: String) {
            if (TargetAdManager.debugLogEnabled) log(message)
        }
    }
}
