/*
 * Tracks one network's ad slot as a status machine driven by its manager. tryRequestAd moves it to
 * Loading. Network callbacks posted through CallHandler move it to Idle with a cached ad, or to
 * Error with a retry deadline. checkState, given the current time, turns an expired Loading into
 * Timeout and an expired timeout or error into Idle. statusTimeStamp holds each deadline and
 * requestInterval the base delay. When load mode is above 1, the manager's requesting map lets one
 * agent per network request at a time, and the load, failure and expiry paths remove that entry.
 */
package com.cleversolutions.ads.mediation

import androidx.annotation.MainThread
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.LoadingNetMode
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.logException
import com.cleversolutions.internal.AdBaseManager
import java.util.concurrent.ExecutionException
import kotlin.math.min

/**
 * Tracked single instance of the ad network, allows you to analyze and control its state.
 */
abstract class AdAgent : AdStatusHandler {

    companion object {

        private const val MILLISECOND = 1000
        /**
         * Upper bound in milliseconds for the backoff that onAdFailedToLoadInternal grows after
         * each failure.
         */
        private const val MAX_REQUEST_INTERVAL = 180_000L
    }

    /**
     * Starts as Pending, which checkState never expires.
     */
    internal var currStatus = AdStatus.Pending

    /**
     * Return ad status [Idle, Loading, Cached, etc...]
     */
    override fun getStatus(): AdStatus {
        return currStatus
    }

    /**
     * Returns `true` if ad is ready to be shown, `false` otherwise.
     */
    @MainThread
    open fun isAdReady(): Boolean = isAdCached()

    /**
     *  Returns `true` if ad is Loading of Waited for load.
     *  Example when agent is a Timeout status.
     */
    fun isLoading(): Boolean {
        // Timeout still counts as loading because onAdLoadedInternal does not check the status, so
        // a late response still caches the ad.
        return currStatus === AdStatus.Loading || currStatus === AdStatus.Timeout
    }

    /**
     * Returns the last error ad details or empty String.
     */
    override fun getError(): String {
        return message.orEmpty()
    }

    /**
     * Identifier given in network portal
     */
    override fun getIdentifier(): String {
        manager?.apply {
            // index selects this agent's entry in the manager's mediationInfos list.
            return mediationInfos[index].identifier.orEmpty()
        }
        return ""
    }

    /**
     * Returns `true` mark demo or `false` as live.
     */
    fun isDemo(): Boolean {
        manager?.apply {
            return parent?.isDemoAdMode == true || mediationInfos[index].isDemo
        }
        // Without a manager the agent reports itself as demo.
        return true
    }

    internal var index: Int = 0

    internal var manager: AdBaseManager? = null

    internal var message: String? = null

    /**
     * Copied from the manager in initManager, then raised by each failure that has no explicit
     * retry delay.
     */
    private var requestInterval: Long = 0
    private var lastRequestTimeStamp: Long = 0
    /**
     * Deadline in milliseconds for the current status: 0 means none, and Long.MAX_VALUE never
     * expires.
     */
    private var statusTimeStamp: Long = 0
    private var mAdReady: Boolean = false

    override fun getAdType(): AdType {
        return manager?.type ?: AdType.None
    }

    /**
     * Get a access to general ad settings.
     * For example get current Orientation, Consent Age etc.
     */
    val adSettings: AdsSettings
        get() = manager?.parent?.settings
                ?: throw Exception("To use this method, you must wait for the agent to initialize by MediationManager.")

    override fun isAdCached() = mAdReady

    override fun getLoadingMode(): String {
        return manager?.let { LoadingNetMode.toString(it.mediationInfos[index].load_mode) } ?: "Unknown"
    }

    open fun setCached() {
        mAdReady = true
    }

    internal fun initManager(manager: AdBaseManager) {
        this.manager = manager
        // Must run before tryRequestAd, which returns false while the manager is null.
        requestInterval = manager.requestInterval
    }

    /**
     * Shows the ad, a failing show throws to the manager, and records this agent as the last shown
     * of its type.
     */
    @MainThread
    internal fun tryShowAd() {
        showAd()
        // The preference write is posted only after showAd returns without throwing.
        CallHandler.postIO(action = TryShowAdCallback(this))
    }

    /**
     * Request new ad.
     * Returns `false` if the request was not started.
     * @see AdStatus
     */
    @Throws(ExecutionException::class)
    fun tryRequestAd(): Boolean {
        val manager = manager ?: return false
        val data = manager.mediationInfos[index]
        // A load mode above 1 allows only one request per network, and another holder of the
        // network's slot blocks this one.
        if (data.load_mode > 1) {
            val anotherAgent = manager.requesting[data.net]
            if (anotherAgent != null && anotherAgent != this) {
                message = "Another is already processed"
                return false
            }
        }
        manager.beforeRequest(index)
        currStatus = AdStatus.Loading
        // requestAd signals success with a null or empty string and failure with an error message.
        message = requestAd()
        val success = message.isNullOrEmpty()
        if (success) {
            lastRequestTimeStamp = System.currentTimeMillis()
            // A load gets one fifth of the interval: with 30000 ms, Loading expires 6000 ms after
            // the request.
            statusTimeStamp = lastRequestTimeStamp + requestInterval / 5
            // The cached flag survives only if requestAd itself set the status back to Idle;
            // otherwise the new request invalidates the old ad.
            if (currStatus !== AdStatus.Idle) {
                mAdReady = false
            }
            if (data.load_mode > 1) {
                manager.requesting[data.net] = this
            }
        } else {
            log("load canceled with error: $message")
            // A failed start needs no deadline, so the agent is at once free to be requested
            // again.
            currStatus = AdStatus.Idle
            statusTimeStamp = 0
            cancelManagerRequestMode()
        }
        manager.parent?.changeAdStatus(this)
        return success
    }

    /**
     * Ignored agents carry Long.MAX_VALUE, so they still count as waiting here; Skiped ones are
     * excluded.
     */
    internal fun isWaitingOperation(): Boolean {
        return when (currStatus) {
            AdStatus.InitFailed,
            AdStatus.NotSupportedType,
            AdStatus.Skiped -> false
            else -> statusTimeStamp > 0
        }
    }

    internal fun checkState(currentTime: Long): Boolean {
        // Acts only once the deadline is strictly in the past, and returns whether the status
        // changed.
        if (currStatus === AdStatus.Pending || currStatus === AdStatus.InitFailed || statusTimeStamp <= 0L || statusTimeStamp >= currentTime) return false
        when (currStatus) {
            AdStatus.Loading -> {
                currStatus = AdStatus.Timeout
                message = "Request timeout"
                // Timeout waits a further full interval: with 30000 ms, Loading starts at t,
                // becomes Timeout after t+6000 and Idle after t+36000.
                statusTimeStamp = currentTime + requestInterval
            }
            else -> {
                // After an error another agent of the network may hold the slot.
                cancelManagerRequestModeIfThis()
                currStatus = AdStatus.Idle
                message = null
                statusTimeStamp = 0
            }
        }
        manager?.parent?.changeAdStatus(this)
        return true
    }

    open fun onAdLoaded() {
        // Posting defers the status change out of the network's callback into CallHandler's queue.
        CallHandler.post(0, this::onAdLoadedInternal)
    }

    /**
     * delay is in seconds: negative uses the growing requestInterval, zero makes the agent Idle at
     * once, and positive sets the retry time.
     */
    open fun onAdFailedToLoad(message: String?, delay: Float = -1f) {
        CallHandler.post(0) { onAdFailedToLoadInternal(message, delay) }
    }

    /**
     * Call recommended after ad shown.
     */
    open fun onAdShown() {
        CallHandler.self(AgentCallback(1))
    }

    /**
     * Call recommended after click Ad.
     */
    fun onAdClicked() {
        CallHandler.self(AgentCallback(2))
    }

    /**
     * Call recommended after full viewing Ad.
     */
    fun onAdCompleted() {
        CallHandler.self(AgentCallback(3))
    }

    /**
     * Call recommended after close Ad.
     */
    open fun onAdClosed() {
        // Closing is handled 200 ms later, and readiness is re-checked then.
        CallHandler.post(200, AgentCallback(4))
    }

    fun showFailed(error: String, delay: Long) {
        mAdReady = false
        // Only the manager's active agent forwards a show failure.
        if (isVisible()) {
            manager?.onShowFailed(error, delay) ?: run {
                warning("Show failed skipped because Manager is Null")
            }
        }
    }

    internal fun setErrorState(retryInMillis: Long = 0) {
        currStatus = AdStatus.Error
        // A non-positive retryInMillis falls back to requestInterval.
        statusTimeStamp = System.currentTimeMillis() + if (retryInMillis <= 0) requestInterval else retryInMillis
        manager?.parent?.changeAdStatus(this)
        lastRequestTimeStamp = 0
        cancelManagerRequestModeIfThis()
    }

    open fun disposeAd() {
        mAdReady = false
        log("Disposed")
    }

    protected fun destroyMainThread() {
        val lastView = getView()
        // The view is captured now so the posted destroy uses it even if getView later changes.
        if (lastView != null) CallHandler.main(0, { onDestroyMainThread(lastView) })
    }

    protected open fun onDestroyMainThread(lastView: Any) {
        // Override to destroy last view
    }

    @Throws(ExecutionException::class)
    abstract fun requestAd(): String?

    @MainThread
    abstract fun showAd()

    /**
     * Toggle ignoring of this agent for processing any requests
     * @see AdStatus.Ignored
     */
    override fun toggleIgnoreMode() {
        // Toggles Pending to Ignored and back, Skiped to Idle, and any other status to Skiped. It
        // refuses when the network wrapper is missing or in InitFailed, Error or Timeout.
        if (currStatus !== AdStatus.NotSupportedType && currStatus !== AdStatus.InitFailed) {
            val network = getNetwork()
            val netWrapper = manager?.parent?.networks?.get(network.name)
            if (netWrapper == null) {
                log("Network wrapper not found for $netWrapper")
                return
            }
            when (netWrapper.state) {
                AdStatus.InitFailed,
                AdStatus.Error,
                AdStatus.Timeout -> {
                    log("Network right now ${netWrapper.state.name}")
                    return
                }
                else -> {
                }
            }
            when (currStatus) {
                AdStatus.Pending -> {
                    currStatus = AdStatus.Ignored
                    // Long.MAX_VALUE keeps checkState from ever expiring the ignored state.
                    statusTimeStamp = Long.MAX_VALUE
                }
                AdStatus.Skiped -> {
                    currStatus = AdStatus.Idle
                    statusTimeStamp = 0
                    message = ""
                }
                AdStatus.Ignored -> {
                    currStatus = AdStatus.Pending
                    statusTimeStamp = 0
                    message = ""
                }
                else -> {
                    currStatus = AdStatus.Skiped
                    statusTimeStamp = Long.MAX_VALUE
                    message = "Ignored"
                }
            }
            manager?.run {
                parent?.changeAdStatus(this@AdAgent)
                // The stack is refreshed after the status change so the manager sees the new
                // order.
                updateStack()
            }
        }
    }

    /**
     * Calculate net request time.
     */
    val lastResponseTime: Int
        get() = ((System.currentTimeMillis() - lastRequestTimeStamp) / MILLISECOND).toInt()

    /**
     * Returns `true` if this agent is the active one of its manager.
     */
    fun isVisible(): Boolean {
        val manager = manager ?: return false
        return manager.activeIndex == index
    }

    fun log(message: String) {
        manager?.log(message, index)
    }

    fun warning(message: String) {
        manager?.warning(message, index)
    }

    /**
     * Removes the network's requesting entry whoever holds it; the IfThis variant below removes it
     * only when this agent is the holder.
     */
    private fun cancelManagerRequestMode() {
        val manager = manager ?: return
        if (manager.requesting.isNotEmpty()) {
            val data = manager.mediationInfos[index]
            if (data.load_mode > 1) {
                manager.requesting.remove(data.net)
            }
        }
    }

    private fun cancelManagerRequestModeIfThis() {
        val manager = manager ?: return
        if (manager.requesting.isNotEmpty()) {
            val data = manager.mediationInfos[index]
            if (data.load_mode > 1) {
                if (manager.requesting[data.net] == this) manager.requesting.remove(data.net)
            }
        }
    }

    private fun onAdLoadedInternal() {
        // Callbacks from an agent no longer stored at manager.status[index] are dropped; a null
        // manager throws here.
        if (this === manager!!.status[index]) {
            setCached()
            currStatus = AdStatus.Idle
            message = null
            statusTimeStamp = 0
            cancelManagerRequestMode()
            manager!!.parent?.changeAdStatus(this)
            manager!!.onLoaded(this)
        }
    }

    private fun onAdFailedToLoadInternal(error: String?, retryInSec: Float = -1f) {
        mAdReady = false
        message = error
        currStatus = AdStatus.Error
        lastRequestTimeStamp = 0
        if (retryInSec < 0) {
            statusTimeStamp = System.currentTimeMillis() + requestInterval
            // Backoff grows by a sixth per failure: 30000 waits 30000, then 35000, then 40833, up
            // to 180000.
            requestInterval = min(requestInterval + requestInterval / 6, MAX_REQUEST_INTERVAL)
        } else if (retryInSec == 0f) {
            currStatus = AdStatus.Idle
            statusTimeStamp = 0
        } else {
            // Seconds become milliseconds: 2.5 gives a retry 2500 ms from now.
            statusTimeStamp = System.currentTimeMillis() + (retryInSec * MILLISECOND).toLong()
        }
        cancelManagerRequestMode()
        manager?.run {
            parent?.changeAdStatus(this@AdAgent)
            onFailedToLoad(this@AdAgent)
        }
    }

    private fun onClosedAfterDelay() {
        // Reset before re-checking readiness on the main thread
        mAdReady = false
        val closedAdReady = try {
            CallHandler.awaitMain(30, this::isAdReady)
        } catch (e: Throwable) {
            e.logException(tag = "OnClosed")
            false

        }
        mAdReady = closedAdReady
        cancelManagerRequestMode()
        manager?.run {
            onClosed(this@AdAgent)
            parent?.changeAdStatus(this@AdAgent)
        }
    }

    /**
     * Action codes: 0 loaded, 1 shown, 2 clicked, 3 completed, 4 closed.
     */
    private inner class AgentCallback(val action: Int) : () -> Unit {
        override fun invoke() {
            when (action) {
                0 -> onAdLoadedInternal()
                1 -> manager?.onShown(this@AdAgent)
                2 -> manager?.onClick(this@AdAgent)
                3 -> manager?.onCompleted(this@AdAgent)
                4 -> onClosedAfterDelay()
            }
        }
    }
}
