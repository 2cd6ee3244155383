/*
 * Interstitial form of AdBaseManager: it decides per mediation slot whether to use a cached ad or
 * request a new one, and shows the first ready slot in list order. updateStatus sorts one slot of
 * a StackInfo pass into ready, loading or skipped. Showing runs show, then CallHandler.awaitMain
 * with this Callable, then call, then showAd. activeIndex is the shared state that marks the slot
 * on screen: isVisible reads it, and showAd and load failures reset it to -1.
 */
package com.cleversolutions.internal

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.basement.CallHandler
import java.util.concurrent.Callable

/**
 * Also a Callable<Unit> so show() can hand itself to CallHandler. The secondary constructors fix
 * the type to AdType.Interstitial; the no-argument one passes empty settings and providers with no
 * parent or source.
 */
open class InterstitialManager(
    type: AdType, settings: IntArray, providers: Array<MediationInfoData>,
    parent: MediationManagerImpl?, source: AdBaseManager?
) : AdBaseManager(type, settings, providers, parent, source), Callable<Unit> {

    constructor() : this(AdType.Interstitial, intArrayOf(), emptyArray(), null, null)
    constructor(settings: IntArray, providers: Array<MediationInfoData>, parent: MediationManagerImpl?, source: AdBaseManager?) :
            this(AdType.Interstitial, settings, providers, parent, source)

    /**
     * Every branch either marks the slot through setReadyCurrent or increments skipped. A null
     * entry counts as skipped.
     */
    override fun updateStatus(stack: StackInfo) {
        val handler = status[stack.index]
        if (handler == null) {
            stack.skipped++
            return
        }
        when (handler.currStatus) {
            AdStatus.FirstStart,
            AdStatus.Idle -> {
                try {
                    // Only on FirstStart does an already cached ad also fire onAdLoaded; later
                    // Idle passes just mark it ready.
                    val isFirstRequest = handler.currStatus == AdStatus.FirstStart
                    if (handler.isAdCached()) {
                        stack.setReadyCurrent(true)
                        if (isFirstRequest) handler.onAdLoaded()
                    } else if (handler.tryRequestAd()) {
                        stack.setReadyCurrent(false)
                    } else stack.skipped++
                } catch (t: Throwable) {
                    exception(t, stack.index)
                    handler.setErrorState(120000L)
                    handler.message = t.message
                    stack.skipped++
                }
            }
            AdStatus.Loading -> stack.setReadyCurrent(false)
            // Failed or timed-out slots are skipped but also set isWaiting on the stack, unlike
            // the else branch, which skips without it.
            AdStatus.Error,
            AdStatus.Timeout -> {
                stack.skipped++
                stack.isWaiting = true
            }
            else -> stack.skipped++
        }
    }

    /**
     * Runs the checks in this order and reports only the first failure. For example, a disabled
     * manager with an empty list reports the empty list. A failure is warned and sent to the
     * show-failed callback before returning false.
     */
    private fun validateShowCall(): Boolean {
        when {
            status.isEmpty() -> "Show Failed. Mediation list is empty"
            !enabled -> "Show Failed. Manager is disabled!"
            isVisible() -> "Show Failed. Ad already displayed"
            parent?.paused == true -> "Show Failed. Manager is paused!"
            else -> null
        }?.let {
            warning(it)
            onShowFailedCallback(it)
            return false
        }
        return true
    }

    /**
     * The callback is stored before validation so a rejection can be reported through it. showAd
     * validates again because state can change before call() runs.
     */
    override fun show(callback: AdCallback?) {
        activeCallback = callback
        if (!validateShowCall()) return
        CallHandler.awaitMain(30, this)
    }

    override fun call() {
        showAd()
    }

    /**
     * Example: slots [null, Loading, Idle cached not ready, Idle cached ready]. Slots 0 and 1 are
     * skipped, slot 2 is disposed and put in the error state, and slot 3 is shown with activeIndex
     * 3.
     */
    fun showAd() {
        if (!validateShowCall()) return
        activeIndex = -1
        try {
            for (index in status.indices) {
                val data = status[index]
                if (data == null || data.currStatus != AdStatus.Idle || !data.isAdCached())
                    continue
                try {
                    if (data.isAdReady()) {
                        data.lastResponseTime.let {
                            log("Try show. Response seconds: $it", index)
                            analyticsLog("TryShow", index, it)
                        }
                        // activeIndex is set before tryShowAd so isVisible is already true while
                        // the show is in progress.
                        activeIndex = index
                        data.tryShowAd()
                        return
                    } else {
                        log("Show skipped cause Invalid cache.", index)
                        safeDisposeAd(index)
                        data.message = "Invalid cache"
                        data.setErrorState()
                        startHandlerIntervals()
                    }
                } catch (e: Throwable) {
                    // Clears activeIndex so a slot that threw mid-show does not count as visible.
                    // The slot is then disposed and errored like an invalid cache.
                    activeIndex = -1
                    exception(e, index)
                    safeDisposeAd(index)
                    data.message = "show failed:${e.message}"
                    data.setErrorState(120000L)
                    startHandlerIntervals()
                }
            }
        } catch (e: Throwable) {
            exception(e, activeIndex)
            activeIndex = -1
        }
        // Reached when no slot was shown, including after an outer exception. The caller gets "No
        // Fill" and the stored callback is dropped.
        if (activeIndex < 0) {
            log("Show Failed. No Fill")
            analyticsLog("ShowFailed", -1)
            onShowFailedCallback("No Fill")
            activeCallback = null
        }
    }

    override fun isVisible(): Boolean {
        return activeIndex > -1
    }

    override fun beforeRequest(index: Int) {
        // Any ad still held by this slot is disposed before a new request replaces it.
        safeDisposeAd(index)
        log("Request", index)
    }

    override fun onFailedToLoad(handler: AdAgent) {
        super.onFailedToLoad(handler)
        // Clearing activeIndex when the shown slot fails means a later show is not rejected as
        // "already displayed".
        if (activeIndex == handler.index) activeIndex = -1
    }

    override fun onShown(handler: AdAgent) {
        super.onShown(handler)
        analyticsLog("Shown", handler.index)
    }

    override fun onClosed(handler: AdAgent?) {
        super.onClosed(handler)
        // Base handling runs even for a null handler; only the analytics entry needs its index.
        handler ?: return
        analyticsLog("Closed", handler.index)
    }
}
