/*
 * Mediates banner ads: it keeps the current AdSize, chooses which provider agent in status is on
 * screen, and tracks the visibility asked for by show and hide. Loading moves forward through
 * updateStatus, which marks stack entries ready or requests an ad depending on whether the agent's
 * loaded size matches. Every change in visibility goes through delayedUpdateVisible, which
 * schedules updateVisibleMainThread on the main thread. That method picks the first Idle, ready
 * agent, hides the one shown before, and reports shown, no fill or closed to activeCallback. A
 * source manager passes on its size, visibility and timestamp.
 */
package com.cleversolutions.internal

import androidx.annotation.MainThread
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.CallJob
import java.util.concurrent.Callable

class BannerManager @JvmOverloads constructor(
    settings: IntArray = IntArray(0),
    providers: Array<MediationInfoData> = emptyArray(),
    parent: MediationManagerImpl? = null,
    source: BannerManager? = null
) : AdBaseManager(AdType.Banner, settings, providers, parent, source) {

    /**
     * Both lambdas are built once, so CallHandler gets the same function instance each time one is
     * scheduled.
     */
    private val updateVisibleMainThreadAction: () -> Unit = { updateVisibleMainThread() }
    private val showCurrentMainThreadAction: () -> Unit = { onShownCurrent() }
    /**
     * Handle for the pending updateVisibleMainThread run, kept so a forced update or a failure can
     * cancel it.
     */
    private var updateVisibleDelayedJob: CallJob? = null

    var size: AdSize
        private set
    /**
     * Time the last ad was shown, used to throttle updates that aren't forced. A value of zero
     * gives a negative delay in delayedUpdateVisible.
     */
    private var lastShownTimestamp = 0L
    private var visible = false
    override fun isVisible() = visible

    init {
        if (source == null) {
            size = AdSize.default
        } else { // Copy size, visibility and timestamp
            size = source.size
            lastShownTimestamp = source.lastShownTimestamp
            visible = source.visible
        }
    }

    override fun onDisable(message: String) {
        // Hide active ad
        if (enabled && activeIndex > -1) {
            try {
                // hideAd runs on the main thread through awaitMain with a limit of 10, and any
                // thrown error is logged through exception. The callback then gets a show failure,
                // because the banner is no longer displayed.
                CallHandler.awaitMain(10, Callable {
                    (status[activeIndex] as? AdBannerAgent)?.hideAd()
                })
            } catch (ex: Throwable) {
                exception(ex, activeIndex)
            }
            onShowFailedCallback("Ad is disabled")
        }
        super.onDisable(message)
    }

    override fun isAdCached(index: Int): Boolean {
        // A cached ad counts only if it was loaded at the current size, so after updateSize any
        // agent holding another size reads as not cached.
        return super.isAdCached(index) && (status[index] as? AdBannerAgent)?.loadedSize == size
    }

    override fun updateStatus(stack: StackInfo) {
        val info = status[stack.index] as? AdBannerAgent ?: return
        var needLoadAd: Boolean
        val started = info.currStatus == AdStatus.FirstStart
        // On a size mismatch, a reload is allowed from Timeout, FirstStart, Loading or Idle. Error
        // and other states fall through and are counted as skipped.
        if (info.loadedSize != size) { // Loaded size differs from current size
            needLoadAd = when (info.currStatus) {
                AdStatus.Timeout, AdStatus.FirstStart, AdStatus.Loading, AdStatus.Idle -> true
                else -> false
            }
        } else { // When we already have current size
            needLoadAd = when (info.currStatus) {
                // The agent is already loading the right size, so the entry is marked not ready
                // and returns without counting as skipped.
                AdStatus.Loading -> {
                    stack.setReadyCurrent(false)
                    return
                }
                // The agent failed at this size, so it waits for its own retry instead of
                // requesting again.
                AdStatus.Error, AdStatus.Timeout -> {
                    stack.isWaiting = true
                    false
                }
                AdStatus.Idle, AdStatus.FirstStart -> true
                else -> false
            }
        }
        if (needLoadAd) { // Make progress when conditions met
            try {
                if (info.isAdCached()) {
                    stack.setReadyCurrent(true)
                    // An agent still at FirstStart that already holds a cached ad reports
                    // onAdLoaded itself.
                    if (started) info.onAdLoaded()
                    return
                }
                if (info.tryRequestAd()) {
                    stack.setReadyCurrent(false)
                    return
                }
            } catch (t: Throwable) {
                exception(t, stack.index)
                // A thrown error puts the agent into error state for 120000 ms.
                info.setErrorState(120000L)
                info.message = t.message
            }
        }
        // Reached when the agent is neither ready nor has started a request.
        stack.skipped++
    }

    override fun beforeRequest(index: Int) {
        log("Request Size$size", index)
    }

    override fun show(callback: AdCallback?) {
        if (callback == null) {
            warning("Banner Show skipped. AdCallback cannot be NULL.")
            return
        }
        log("BannerManager.Show")
        // A repeat call with the same callback while visible and an ad is active does nothing.
        if (activeCallback != callback || !visible || activeIndex < 0) {
            log("BannerManager.Show validate")
            // A callback that is replaced while the banner is visible gets onClosed before the new
            // one takes over.
            if (activeCallback != callback && visible) {
                try {
                    activeCallback?.onClosed()
                } catch (ex: Throwable) {
                    exception(ex, activeIndex)
                }
            }
            activeCallback = callback
            visible = true
            // With an active ad, only the shown event is sent on the main thread. Without one, an
            // immediate selection is scheduled.
            if (activeIndex > -1) CallHandler.main(0, showCurrentMainThreadAction)
            else delayedUpdateVisible(true)
        }
    }

    fun hide() {
        log("BannerManager.hide")
        if (visible) {
            log("BannerManager.hide validate")
            visible = false
            delayedUpdateVisible(true)
        }
    }

    private fun isVisibleValid(): Boolean {
        if (activeCallback == null) {
            log("BannerManager.updateVisible skipped. AdCallback cannot be NULL.")
            return false
        }
        log("BannerManager.updateVisible. Valid: $enabled")
        return enabled
    }

    @MainThread
    private fun updateVisibleMainThread() {
        cancelDelayedUpdateVisible()
        if (!isVisibleValid()) return
        // Update active index
        val lastActiveIndex = activeIndex
        // activeIndex is rebuilt by scanning status in order, so the lowest-index Idle, ready
        // agent wins. The one active before is hidden if it lost.
        activeIndex = -1
        for (info in status) {
            if (info is AdBannerAgent) {
                try {
                    if (visible && activeIndex < 0 && info.currStatus === AdStatus.Idle
                        && info.isAdReady()
                    ) {
                        activeIndex = info.index
                    } else if (lastActiveIndex == info.index) {
                        log("Hidden", info.index)
                        try {
                            info.hideAd()
                        } catch (ex: Throwable) {
                            exception(ex, info.index)
                        }
                    }
                } catch (t: Throwable) {
                    exception(t, info.index)
                    info.message = "show failed:" + t.message
                    info.setErrorState(120000L)
                    startHandlerIntervals()
                    if (activeIndex == info.index) {
                        activeIndex = -1
                    }
                }
            }
        }
        if (activeIndex > -1) {
            if (lastActiveIndex != activeIndex) {
                try {
                    status[activeIndex]!!.tryShowAd()
                    // The timestamp isn't updated when the active agent is the last entry in
                    // status.
                    if (activeIndex < status.size - 1) lastShownTimestamp = System.currentTimeMillis()
                } catch (t: Throwable) {
                    exception(t, activeIndex)
                    onShowFailed("show failed:" + t.message, 120000L)
                    return
                }
            }
            onShownCurrent()
        } else if (visible) {
            log("Show Failed. No Fill")
            onShowFailedCallback("No Fill")
        } else {
            if (lastActiveIndex == -1) {
                log("Hidden", lastActiveIndex)
            }
            // Hidden: the callback is closed and released.
            try {
                activeCallback?.onClosed()
            } catch (ex: Throwable) {
                exception(ex)
            }
            activeCallback = null
        }
    }

    /**
     * Cancels the pending visibility update before reporting the failure.
     * @param error Error message
     * @param delay Delay in milliseconds
     */
    override fun onShowFailed(error: String, delay: Long) {
        // Cancelling also resets lastShownTimestamp to 0, so the next unforced update isn't held
        // back.
        cancelDelayedUpdateVisible()
        super.onShowFailed(error, delay)
    }

    @MainThread
    private fun onShownCurrent() {
        // If the slot at activeIndex is null, show runs again with activeIndex at -1, which
        // schedules a forced reselection. A null activeCallback makes show return at once.
        if (activeIndex > -1) {
            status[activeIndex]?.let {
                onShown(it)
                return
            }
        }
        // Try to find another banner
        activeIndex = -1
        show(activeCallback)
    }

    fun updateSize(adSize: AdSize) {
        if (size != adSize) {
            size = adSize
            log("Ad size changed to $adSize")
            // Hide current ad
            if (activeIndex > -1) (status[activeIndex] as? AdBannerAgent)?.let {
                // Posted to the main thread without waiting, unlike onDisable.
                CallHandler.main {
                    try {
                        it.hideAd()
                    } catch (ex: Throwable) {
                        exception(ex, it.index)
                    }
                }
            }
            // The active ad is dropped before updateStack and the forced update, so a banner at
            // the new size gets chosen.
            activeIndex = -1
            updateStack()
            delayedUpdateVisible(true)
        }
    }

    override fun onLoaded(handler: AdAgent) {
        super.onLoaded(handler)
        // Example: if agent 3 is active and agent 1 loads, a throttled update is scheduled so the
        // earlier agent can take over.
        if (visible && (activeIndex < 0 || activeIndex > handler.index)) {
            delayedUpdateVisible(false)
        }
    }

    override fun onFailedToLoad(handler: AdAgent) {
        super.onFailedToLoad(handler)
        // If the active ad failed, update visibility
        if (activeIndex == handler.index) delayedUpdateVisible(true)
    }

    private fun cancelDelayedUpdateVisible() {
        updateVisibleDelayedJob?.cancel()
        updateVisibleDelayedJob = null
        lastShownTimestamp = 0L
    }

    /**
     * Delay run of update visibility.
     * @param force Cancel previous request and set new request.
     */
    private fun delayedUpdateVisible(force: Boolean) {
        val time: Long
        if (force) {
            updateVisibleDelayedJob?.cancel()
            time = 0
        } else if (updateVisibleDelayedJob?.isActive == true) {
            return // Job already active
        } else { // delay from last show. Minimal one show per 5 seconds
            // Example: with a minimum of 5000 ms and the last show 2000 ms ago, the delay is -2000
            // + 5000 = 3000 ms.
            time = lastShownTimestamp - System.currentTimeMillis() + AdsSettingsImpl.minimumBannerVisibleTime
        }
        // If there is no callback or the manager is disabled, nothing is scheduled. After a forced
        // call the cancelled job stays in the field.
        if (isVisibleValid()) {
            updateVisibleDelayedJob = CallHandler.main(time, updateVisibleMainThreadAction)
        }
    }

}
