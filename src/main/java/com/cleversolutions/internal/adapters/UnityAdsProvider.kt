/*
 * Adapts the Unity Ads SDK to the mediation layer. The provider stores a game ID in
 * prepareSettings, initializes the SDK in initMain with itself as the listener, and creates one
 * agent per placement. Interstitial and rewarded placements share an inner agent class that turns
 * SDK placement callbacks into load, show, completion and close events. When a load ends in error,
 * that agent reads the provider's most recent recorded error. Banner agents own a BannerView,
 * which they rebuild when the requested size changes.
 */
package com.cleversolutions.internal.adapters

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
import com.cleversolutions.basement.CallJob
import com.unity3d.ads.IUnityAdsListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MetaData
import com.unity3d.services.banners.BannerErrorCode
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize

class UnityAdsProvider : AdProvider, IUnityAdsListener, AdsSettings.OptionsListener {

	/**
	 * Stays empty until prepareSettings fills it, and initMain refuses to initialize while it is
	 * empty.
	 */
	private var gameID = ""
	private var listener: NetworkWrapper? = null
	/**
	 * Written by onUnityAdsError, then read and cleared by handleError.
	 */
	private var lastErrorMessage: String? = null
	private var lastErrorState: UnityAds.UnityAdsError? = null


	override fun getVersionAndVerify(): String {
		// The reflective lookup throws when the class is absent, so this call fails instead of
		// returning a version.
		return Class.forName("com.unity3d.ads.UnityAds").getMethod("getVersion").invoke(null) as String
	}

	override fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper) {
		// Only the first call sets the ID, and later calls keep it; the fixed default is used when
		// info has no "GameID".
		if (gameID.isEmpty()) gameID = info.getString("GameID", "3158761")
	}

	override fun initMain(wrapper: NetworkWrapper) {
		listener = wrapper
		when {
			gameID.isEmpty() -> wrapper.onInitialized(false, "Game ID Not Found")
			!UnityAds.isSupported() -> wrapper.onInitialized(false, "Not supported for API")
			else -> {
				// Registers for option changes and pushes the current debug and consent values
				// before initialize, so the SDK starts with them.
				wrapper.settings.optionChangedEvent.add(this)
				onNativeDebugChanged(wrapper.settings.debugMode)
				onConsentChanged(wrapper.settings.consent)
				// The demo ad mode flag is passed as the SDK's test mode.
				UnityAds.initialize(CASWeakActivity.instance?.get(), gameID,
					this, wrapper.manager.isDemoAdMode, true)
				wrapper.onInitializeDelayed()
			}
		}
	}

	override fun initBanner(info: MediationInfo): AdBannerAgent {
		return BannerAgent(info.getString("banner_PlacementID", "banner"))
	}

	override fun initInterstitial(info: MediationInfo): AdAgent {
		return InterstitialAgent(info.getString("inter_PlacementID", "video"))
	}

	override fun initRewarded(info: MediationInfo): AdAgent {
		// Rewarded uses the interstitial agent class; only the placement default differs.
		return InterstitialAgent(info.getString("reward_PlacementID", "rewardedVideo"))
	}

	/**
	 * Mute changes are ignored for this network.
	 */
	override fun onMuteAdSoundsChanged(muted: Boolean) {
	}

	override fun onConsentChanged(consent: Boolean) {
		MetaData(CASWeakActivity.instance?.context).run {
			this["gdpr.consent"] = consent
			commit()
		}
	}

	override fun onNativeDebugChanged(debug: Boolean) {
		UnityAds.setDebugMode(debug)
	}

	override fun onUnityAdsStart(placement: String?) {
		listener?.log("Ads start placement: $placement")
	}

	override fun onUnityAdsFinish(placement: String?, result: UnityAds.FinishState?) {
		listener?.log("Ads finish placement: $placement state: ${result?.name}")
	}

	override fun onUnityAdsError(error: UnityAds.UnityAdsError?, message: String?) {
		listener?.log("Ads error: ${error?.name}: $message")
		lastErrorMessage = message
		lastErrorState = error
	}

	override fun onUnityAdsReady(placement: String?) {
		listener?.log("Ads Ready placement: $placement")
	}

	fun handleError(): String {
		// Example: an error state E with message "m" yields "E: m", and the fields are then
		// cleared, so an immediate second call returns "No Fill".
		if (lastErrorMessage == null) return "No Fill"
		val error = "${lastErrorState?.name}: $lastErrorMessage"
		lastErrorState = null
		lastErrorMessage = null
		return error
	}

	/**
	 * This is an inner class, so handleError reads the provider's last recorded error.
	 */
	internal inner class InterstitialAgent(placement: String) : AdAgent(),
		IUnityAdsListener {

		val placement: String
		private var requestAction: CallJob? = null

		init {
			// An explicitly empty placement throws, so agent creation fails instead of requesting
			// ads.
			if (placement.isEmpty()) throw Exception("Empty placement")
			this.placement = placement
			// Each agent receives callbacks for every placement, which is why the callbacks below
			// compare placement names.
			UnityAds.addListener(this)
		}

		override fun getNetwork(): AdNetwork {
			return AdNetwork.Unity
		}

		override fun getVersionInfo(): String {
			return UnityAds.getVersion()
		}

		override fun getView(): Any? {
			return null
		}

		override fun requestAd(): String? {
			// READY reports success at once and DISABLED fails at once; any other state starts a
			// load guarded by a 4000 ms timeout.
			when(UnityAds.getPlacementState(placement)) {
				UnityAds.PlacementState.READY -> onAdLoaded()
				UnityAds.PlacementState.DISABLED -> onAdFailedToLoad("Disabled")
				else -> {
					// Report no fill if the placement does not become ready in time
					requestAction = CallHandler.post(4000L) {
						onAdFailedToLoad("No Fill")
					}
					// The timeout is posted before load, so requestAction is already set when
					// onUnityAdsReady or an ERROR finish cancels it.
					UnityAds.load(placement)
					return null
				}
			}
			return null
		}

		override fun isAdReady(): Boolean {
			return UnityAds.isReady(placement)
		}

		override fun showAd() {
			UnityAds.show(CASWeakActivity.instance?.get(), placement)
		}

		/**
		 * Errors reach this agent through the provider's listener and the ERROR finish state.
		 */
		override fun onUnityAdsError(error: UnityAds.UnityAdsError?, message: String?) {}

		override fun onUnityAdsStart(placement: String?) {
			if (this.placement == placement) onAdShown()
		}

		override fun onUnityAdsFinish(placement: String?, result: UnityAds.FinishState?) {
			if (this.placement == placement) when (result) {
				UnityAds.FinishState.ERROR -> {
					requestAction?.cancel()
					requestAction = null
					// An error while the ad is visible is a show failure; otherwise it counts as a
					// load failure with the provider's last error text or "No Fill".
					if (isVisible()) showFailed("Show Failed", -1L)
					else onAdFailedToLoad(handleError())
				}
				// SKIPPED closes without onAdCompleted, while COMPLETED reports completion before
				// the close.
				UnityAds.FinishState.SKIPPED -> onAdClosed()
				UnityAds.FinishState.COMPLETED -> {
					onAdCompleted()
					onAdClosed()
				}
				else -> {
				}
			}
		}

		override fun onUnityAdsReady(placement: String?) {
			if (this.placement == placement) {
				// Cancelling the timeout keeps a late "No Fill" from following a successful load.
				requestAction?.cancel()
				requestAction = null
				onAdLoaded()
			}
		}

	}

	private class BannerAgent(placement: String) : AdBannerAgent(true), BannerView.IListener {

		val placement: String
		private var view: BannerView? = null

		init {
			if (placement.isEmpty()) throw Exception("Empty placement")
			this.placement = placement
		}

		override fun getView(): BannerView? {
			return view
		}

		override fun getNetwork(): AdNetwork {
			return AdNetwork.Unity
		}

		override fun getVersionInfo(): String {
			return UnityAds.getVersion()
		}

		override fun requestAd(): String? {
			// SmartBanner is rejected by returning a reason string instead of loading.
			if (size == AdSize.SmartBanner) {
				return "Not supported size"
			}
			// The BannerView is rebuilt when the requested size differs from the loaded one or no
			// view exists. With the same size and a ready ad, the load is skipped.
			if (size != loadedSize || view == null) {
				// The old view is destroyed first, so only one BannerView exists; for example,
				// loaded at 320x50 and requested at 728x90 gives a rebuild.
				disposeAd()
				loadedSize = size
				view = BannerView(CASWeakActivity.instance?.get(), placement,
						UnityBannerSize(size.w, size.h))
				view?.listener = this
			} else if (isAdReady()) {
				onAdLoaded()
				return null
			}
			// The outcome arrives through the BannerView listener callbacks below.
			getView()?.load()

			return super.requestAd()
		}

		override fun disposeAd() {
			// Nulling the view makes the next requestAd build a new one.
			view?.destroy()
			view = null
			super.disposeAd()
		}

		override fun onBannerLoaded(bannerView: BannerView?) {
			onAdLoaded()
		}

		override fun onBannerFailedToLoad(bannerView: BannerView?, errorInfo: BannerErrorInfo?) {
			when (errorInfo?.errorCode) {
				// NO_FILL passes only a message, while every other code, including a null
				// errorInfo that prints "null: null", also passes 120 as the second argument.
				BannerErrorCode.NO_FILL -> onAdFailedToLoad("No Fill")
				BannerErrorCode.WEBVIEW_ERROR -> onAdFailedToLoad(
					"WebView error: ${errorInfo?.errorMessage}",
					2 * 60f
				)
				else -> onAdFailedToLoad(
					"${errorInfo?.errorCode?.name}: ${errorInfo?.errorMessage}",
					2 * 60f
				)
			}
		}

		override fun onBannerClick(bannerView: BannerView?) {
			onAdClicked()
		}

		override fun onBannerLeftApplication(bannerView: BannerView?) {}
	}
}
