/*
 * Base class for banner ad agents, which adds a display countdown for refreshable banners.
 * requestAd sets secondsLeft from the banner refresh interval. showAd then starts a repeating job
 * every 1000 ms that decrements it, but only while the parent controller is not paused and no
 * fullscreen ad is visible. When the count drops below zero, the job stops, onRefreshed runs and
 * the ad ends through onAdFailedToLoad. hideAd and disposeAd cancel the job.
 */
package com.cleversolutions.ads.mediation

import androidx.annotation.MainThread
import com.cleversolutions.ads.AdSize
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.CallJob
import com.cleversolutions.internal.BannerManager

abstract class AdBannerAgent(
    var refreshable: Boolean
) : AdAgent() {

    private var handleVisibleDelay: CallJob? = null
    private var handleVisibleAction: (() -> Unit)? = null
    /**
     * A value of -1 means no countdown has been set. If showAd runs before requestAd, the first
     * tick takes it to -2 and ends the ad at once.
     */
    var secondsLeft = -1

    var loadedSize = AdSize.Standard320x50

    val size: AdSize
        get() {
            // Falls back to AdSize.default when the manager is null or is not a BannerManager.
            return (manager as? BannerManager)?.size ?: AdSize.default
        }

    override fun requestAd(): String? {
        if (refreshable) {
            secondsLeft = adSettings.bannerRefreshInterval
        }
        return null
    }

    /**
     * Starts the countdown of a refreshable banner; adapters call it when they show their view.
     */
    @MainThread
    override fun showAd() {
        if (refreshable) {
            // Cancels any earlier job, so that repeated showAd calls do not run two countdowns at
            // once.
            handleVisibleDelay?.cancel()
            handleVisibleDelay = CallHandler.repeating(1000, getVisibleAction())
        }
    }

    @MainThread
    open fun hideAd() {
        if (refreshable) {
            handleVisibleDelay?.cancel()
            handleVisibleDelay = null
        }
    }

    // Counts down the display time while the banner is visible and ends the ad once it runs out
    private fun getVisibleAction(): () -> Unit {
        // The lambda is built once and cached, so every job reuses the same action.
        var action = handleVisibleAction
        if (action == null) {
            action = {
                val m = manager
                if (m != null) {
                    val ctrl = m.parent
                    if (ctrl != null && !ctrl.paused && !ctrl.isFullscreenAdVisible()) {
                        secondsLeft--
                        if (secondsLeft < 0) {
                            handleVisibleDelay?.cancel()
                            handleVisibleDelay = null
                            onRefreshed()
                            onAdFailedToLoad("Show Time Completed", 0f)
                        }
                    }
                }
            }
            handleVisibleAction = action
        }
        return action
    }

    override fun disposeAd() {
        super.disposeAd()
        if (refreshable) {
            handleVisibleDelay?.cancel()
            handleVisibleDelay = null
        }
        loadedSize = AdSize.default
    }

    override fun isAdCached(): Boolean {
        // For example, with an interval of 30, thirty-one visible ticks bring secondsLeft to -1,
        // and a refreshable agent then stops counting as cached.
        return getView() != null && loadedSize == size
                && super.isAdCached() && !(refreshable && secondsLeft < 0)
    }

    fun isCompleted(): Boolean {
        return refreshable && secondsLeft < 0
    }

    open fun onRefreshed() = Unit
}
