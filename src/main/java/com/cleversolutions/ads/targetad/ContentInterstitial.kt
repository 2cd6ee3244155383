/*
 * Loads full-screen ad content from a cached AdApp for interstitial or rewarded placements and
 * shows it in an activity, reporting load, show, click, completion and close events to the
 * mediation adapter. request builds a bitmask of allowed content kinds, gets an app from
 * TargetAdManager.findCache and starts one load with this object as observer. onStateChanged
 * chains further loads (video, then playable or promo) until the ad is loaded or fails.
 * showInterstitial tries the kinds in priority order through tryCreateAndShowView, which publishes
 * this object in the static InterstitialBaseActivity.content before starting the activity. The
 * activity then calls back onViewCreated, onOpenedView, onClickedView, onCompletedView and
 * onClosedView, and closing disposes the handler and frees its observer on the app.
 */
package com.cleversolutions.ads.targetad

import android.content.Intent

import androidx.annotation.MainThread

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.mediation.TargetAdProvider
import com.cleversolutions.ads.targetad.views.InterstitialAdActivity
import com.cleversolutions.ads.targetad.views.InterstitialBaseActivity
import com.cleversolutions.ads.targetad.views.PlayableAdActivity
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.logException

@Suppress("JoinDeclarationAndAssignment")
class ContentInterstitial(
    private val adapter: TargetAdProvider.Interstitial,
    private val modelName: String,
    private val adType: AdType
) : ContentViewHandler {

    private var muted: Boolean
    /**
     * Set for rewarded loads and cleared by the first completion, so onAdCompleted fires at most
     * once per load.
     */
    private var wantReward: Boolean
    /**
     * True when the kit alias is TargetAdKit.any_alias; a failed load then retries with
     * TargetAdKit.getAny() and does not count hits.
     */
    private var findAnyValid: Boolean
    /**
     * Set by showInterstitial and consumed by the first onOpenedView, so shown events are reported
     * once per show.
     */
    private var isFirstOpen: Boolean
    /**
     * Identifier of the first app found for the current request; finding that same app again on a
     * retry ends the request as no-fill, which stops endless retry loops.
     */
    private var identifier: String?
    private var view: InterstitialBaseActivity?
    private var cachedApp: AdApp?
    override fun getCachedApp(): AdApp? = cachedApp

    // Content flags: 1 icon, 2 promo, 4 video, 8 playable
    private var cacheType: Int
    /**
     * The single content kind picked for display, later read by onViewCreated.
     */
    private var targetCacheType: Int

    init {
        muted = false
        wantReward = false
        findAnyValid = false
        isFirstOpen = false
        identifier = null
        view = null
        cachedApp = null
        cacheType = 0
        targetCacheType = 0
    }

    fun request(kit: TargetAdKit) {
        // A fresh request must not be compared against the app from a previous request.
        identifier = null
        requestAgain(kit)
    }

    private fun requestAgain(kit: TargetAdKit) {
        if (adType != AdType.Interstitial && adType != AdType.Rewarded) {
            adapter.onAdFailedToLoad(TargetAdManager.CODE_INTERNAL_ERROR, "Banner restriction impracticable for Interstitial")
            return
        }
        // Devices below KitKat get static content only (mask 3, icon plus promo).
        val isOldDevice = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT
        findAnyValid = kit.alias == TargetAdKit.any_alias
        // Releases the previous app before it may be replaced.
        cachedApp?.freeObserver(this)
        // selectTypeForKit reports its own failure, so this just returns.
        if (!selectTypeForKit(kit, findAnyValid, isOldDevice)) return
        val pair = TargetAdManager.findCache(kit, adType, cacheType, adapter)
        cachedApp = pair.first
        pair.first?.let { app ->
            if (app.identifier != identifier) {
                if (identifier == null) identifier = app.identifier
                app.kit?.let {
                    // The mask is rebuilt from the found app's own kit with findAny off, so a mask
                    // of 15 narrows to what that kit really offers.
                    if (!selectTypeForKit(it, false, isOldDevice)) return
                    try {
                        // Mask 3 loads promo first; mask 9 (playable without video) loads
                        // playable, or video if the kit has no playable; every other mask starts
                        // with video.
                        when (cacheType) {
                            3 -> app.load(2, this)
                            8, 9 -> app.load(if (!it.playable.isNullOrEmpty()) 8 else 4, this)
                            else -> app.load(4, this)
                        }
                    } catch (e: Throwable) {
                        app.freeObserver(this)
                        e.logException(TargetAdManager.logTag, "")
                        adapter.onAdFailedToLoad(TargetAdManager.CODE_INTERNAL_ERROR, e.localizedMessage)
                    }
                    return
                }
            }
        }
        // Reached when there is no app, the app matches the first identifier again, or the app has
        // no kit.
        adapter.onAdFailedToLoad(TargetAdManager.CODE_NO_FILL, pair.second)
    }

    private fun selectTypeForKit(kit: TargetAdKit, findAny: Boolean, forceStaticOnly: Boolean): Boolean {
        // Masks: static-only 3; any kit 15; no playable 7 (icon, promo, video); playable but no
        // video 9 (icon, playable); both 13 (icon, video, playable).
        cacheType = when {
            forceStaticOnly -> 3
            findAny -> 15
            kit.playable.isNullOrEmpty() -> 7
            kit.video.isNullOrEmpty() -> 9
            else -> 13
        }
        // Rewarded drops the promo bit, so 7 becomes 5 and 15 becomes 13; a static-only device
        // cannot serve rewarded at all.
        if (adType == AdType.Rewarded) {
            wantReward = true
            if (cacheType == 3) {
                adapter.onAdFailedToLoad(TargetAdManager.CODE_NO_FILL, "Inappropriate device for video ads")
                return false
            } else cacheType = cacheType and 2.inv()
        }
        return true
    }

    @MainThread
    @Throws(TargetAdException::class)
    fun showInterstitial(mute: Boolean) {
        muted = mute
        // A successful request must come first so that an app is cached.
        if (cachedApp == null) throw TargetAdException("${adType.name} show failed because App cache is NULL")
        isFirstOpen = true
        cachedApp?.let {
            // Order: video when the kit lists one, then playable, then any ready video, then
            // promo; the first kind that starts an activity ends the chain.
            it.kit?.let { kit ->
                if (!kit.video.isNullOrEmpty() && tryCreateAndShowView(4)) {
                } else if (!kit.playable.isNullOrEmpty() && tryCreateAndShowView(8)) {
                } else if (tryCreateAndShowView(4)) {
                } else if (tryCreateAndShowView(2)) {
                } else {
                    throw TargetAdException("${adType.name} show failed any ready cache not found!")
                }
                return
            }
        }
        throw TargetAdException("${adType.name} show failed cache App or Kit is Null!")
    }

    @MainThread
    override fun tryCreateAndShowView(cacheType: Int): Boolean {
        // The kind must be in the allowed mask and ready in the app; e.g. mask 5 with kind 8 gives
        // 5 and 8 = 0, so it fails.
        if ((this.cacheType and cacheType) == cacheType && cachedApp != null
            && cachedApp?.isReady(cacheType) == true
        ) {
            // Previous values are saved so they can be restored if no activity starts.
            val preTargetType = targetCacheType
            targetCacheType = cacheType
            val preContent = InterstitialBaseActivity.content
            // The activity finds its handler through this static field, so it must be set before
            // startActivity.
            InterstitialBaseActivity.content = this
            try {
                CASWeakActivity.instance?.get()?.let {
                    val intent = if (cacheType == 8) Intent(
                        it,
                        PlayableAdActivity::class.java
                    ) else Intent(
                        it, InterstitialAdActivity::class.java
                    )
                    try {
                        // A failing destroy of the old view is only logged so the new show still
                        // goes ahead.
                        view?.destroy()
                    } catch (e: Throwable) {
                        e.logException(TargetAdManager.logTag, "Destroy previous View")
                    }
                    view = null
                    it.startActivity(intent)
                    return true
                }
                adapter.warning("Activity is NULL on create View")
            } catch (e: Throwable) {
                e.logException(TargetAdManager.logTag, "Start activity")
            }
            // Reached only when no activity was started, so the earlier state is put back.
            targetCacheType = preTargetType
            InterstitialBaseActivity.content = preContent
        }
        return false
    }

    private fun startLoadPromo() {
        startLoadContent(2)
    }

    private fun startLoadVideo() {
        startLoadContent(4)
    }

    private fun startLoadPlayable() {
        startLoadContent(8)
    }

    /**
     * A thrown error and a missing app are both reported as internal errors, and a thrown error
     * also frees the observer.
     */
    private fun startLoadContent(type: Int) {
        CallHandler.self {
            val app = cachedApp
            if (app != null) try {
                app.load(type, this)
            } catch (e: Throwable) {
                e.logException(TargetAdManager.logTag, "")
                app.freeObserver(this)
                adapter.onAdFailedToLoad(TargetAdManager.CODE_INTERNAL_ERROR, "Cache $type load failed ${e.localizedMessage}")
            } else adapter.onAdFailedToLoad(TargetAdManager.CODE_INTERNAL_ERROR, "Cache $type load failed AdApp is null")
        }
    }

    fun dispose() {
        // Clears the shared field only when it still points here, so a newer handler is left in
        // place.
        if (InterstitialBaseActivity.content == this) InterstitialBaseActivity.content = null
        view?.destroy()
        view = null
        adapter.onAdDisposed()
        cachedApp?.freeObserver(this)
    }

    override fun onStateChanged(cache: CacheObject, message: String?) {
        cachedApp?.also {
            // Network errors and expired content end the load at once.
            if (cache.code == CacheObject.NETWORK_ERROR) {
                it.freeObserver(this)
                adapter.onAdFailedToLoad(
                    TargetAdManager.CODE_NETWORK_ERROR,
                    cache.typeName + " " + message
                )
            } else if (cache.code == CacheObject.NOT_LOADED) {
                it.freeObserver(this)
                adapter.onAdFailedToLoad(TargetAdManager.CODE_EXPIRED, message)
            } else when (cache.type) {
                // Under mask 3 promo is the only content, so a promo that is not ready means
                // no-fill; on other paths promo loads only after a ready video, so loaded is
                // reported either way.
                2 -> if (cacheType == 3 && !cache.isReady()) {
                    it.freeObserver(this)
                    adapter.onAdFailedToLoad(
                        TargetAdManager.CODE_NO_FILL,
                        "Content load ${cache.code} $message"
                    )
                } else adapter.onAdLoaded()
                // A ready video chains to playable when the kit has one, otherwise to promo.
                4 -> if (!cache.isReady()) loadCacheFailed()
                else if (!it.kit?.playable.isNullOrEmpty()) startLoadPlayable()
                else startLoadPromo()
                8 -> if (cache.isReady()) adapter.onAdLoaded()
                else loadCacheFailed()
                // Icons load after opening and are handed to the current view.
                1 -> view?.onIconLoaded(
                    cache,
                    adapter
                )
            }
        } ?: adapter.warning("Cache state change received but cache app is NULL.")
    }

    override fun ownLog(message: String) {
        adapter.ownLog(message)
    }

    private fun loadCacheFailed() {
        // Retries are posted rather than run inline; the identifier check in requestAgain ends the
        // loop once it cycles back to the first app.
        if (findAnyValid) {
            adapter.ownLog("load cache failed and call next request")
            CallHandler.post {
                requestAgain(TargetAdKit.getAny())
            }
        } else {
            cachedApp?.freeObserver(this)
            adapter.onAdFailedToLoad(TargetAdManager.CODE_NO_FILL, "")
        }
    }

    @MainThread
    override fun onViewCreated(handler: InterstitialBaseActivity) {
        view = handler
        cachedApp?.also {
            try {
                // Once a reward has been completed, wantReward is false, so a re-created view uses
                // the interstitial delay.
                val delaySeconds = if (wantReward && adType == AdType.Rewarded) {
                    if (targetCacheType == 8) TargetAdManager.delayRewardedPlayableCloseSeconds else TargetAdManager.delayRewardedCloseSeconds
                } else TargetAdManager.delayInterstitialCloseSeconds
                handler.createView(this, it.find(targetCacheType), delaySeconds, muted)
            } catch (e: Throwable) {
                e.logException(TargetAdManager.logTag, "Create View Failed")
                // Any failure closes the ad, which disposes it and reports closed.
                onClosedView()
            }
        } ?: run {
            adapter.warning("View create received but cache app is NULL.")
            onClosedView()
        }
    }

    override fun onOpenedView() {
        val firstOpen = isFirstOpen
        isFirstOpen = false
        cachedApp?.also {
            if (firstOpen) {
                TargetAdManager.analyticsLog(modelName, adType.name, "Shown", it.identifier)
                if (!findAnyValid) {
                    // Hit counters apply only to a specific kit, not to any-kit fills.
                    if (adType == AdType.Rewarded) it.hitsReward++ else it.hitsInter++
                }
                TargetAdManager.contentData?.saveOnDisk()
            }
            // The icon loads on every open and arrives through onStateChanged as type 1.
            it.load(1, this)
        } ?: adapter.warning("Open received but cache app is NULL.")
        if (firstOpen) adapter.onAdShown()
    }

    override fun onRestartView() {
        TargetAdManager.analyticsLog(modelName, adType.name, "Restart")
    }

    @MainThread
    override fun onClickedView() {
        cachedApp?.also {
            TargetAdManager.analyticsLog(modelName, adType.name, "Click", it.identifier)
            adapter.onAdClicked(it)
        } ?: adapter.warning("Click received but cache app is NULL.")
        // Interstitials close on click; rewarded ads stay open until completion.
        if (adType != AdType.Rewarded) {
            onClosedView()
        }
    }

    override fun onCompletedView() {
        if (wantReward) {
            wantReward = false
            TargetAdManager.analyticsLog(modelName, adType.name, "Complete")
            adapter.onAdCompleted()
        }
    }

    override fun onClosedView() {
        // onAdClosed is reported even when dispose or cache cleanup throws.
        CallHandler.self {
            try {
                dispose()
                TargetAdManager.contentData?.removeNotUsedCache()
            } catch (e: Throwable) {
                e.logException(TargetAdManager.logTag)
            }
            adapter.onAdClosed()
        }
    }
}
