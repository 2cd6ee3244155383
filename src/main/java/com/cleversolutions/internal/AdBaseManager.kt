/*
 * Drives ad loading for one ad type over an ordered list of mediation entries, each with a
 * matching slot in status that holds its agent once one is created. invoke, reached through
 * updateStack, walks the entries with a StackInfo iterator, starts networks or builds agents in
 * checkAgentFor, and passes each usable slot to the subclass's updateStatus, filling at most
 * callStackSize waiting slots per pass. Each entry carries a level: targetLevel starts at the
 * highest one (never below zero) and drops as passes finish or ads load, so higher levels are
 * tried first. A repeating two-second job polls waiting agents and reruns the scan.
 * updateStackVersion lets onDisable or a newer pass abandon a scan in progress, and agent events
 * reach the single activeCallback through onShown, onClosed and the other notify methods.
 */
package com.cleversolutions.internal

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.CallJob
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.logException

/**
 * The manager is itself a () -> Unit whose invoke runs one stack update, so it can be handed
 * straight to CallHandler for immediate or delayed scheduling.
 */
abstract class AdBaseManager(
    val type: AdType,
    settings: IntArray,
    providers: Array<out MediationInfoData?>,
    val parent: MediationManagerImpl?,
    oldManager: AdBaseManager?
): () -> Unit {

    companion object {
        /**
         * Period in milliseconds of the repeating job that polls waiting agents through
         * handleLoopAction.
         */
        private const val updateStackInterval = 2000L
    }

    /**
     * Keyed by network name; the shown code only removes a network's entry while that network is
     * still initializing.
     */
    val requesting: MutableMap<String, AdAgent> = LinkedHashMap()
    /**
     * Slot of the agent whose ad is showing, or -1 when none is; onShown, onCompleted, onClick and
     * onClosed ignore agents at any other slot.
     */
    var activeIndex = -1

    /**
     * Number of slots a primary pass may fill when no lower levels remain and the loading mode is
     * not slower than Optimal.
     */
    private val callCountInStack: Byte = 2
    protected var enabled = false
    /**
     * Bumped by each invoke (wrapping at 1000) and by onDisable; a scan compares its saved copy
     * against it to learn it has been superseded.
     */
    private var updateStackVersion = 0
    /**
     * Delayed retry scheduled when a pass is skipped for a visible fullscreen ad or a lost
     * connection; each invoke cancels it first so only one retry is pending.
     */
    private var waitValidUpdateStackJob: CallJob? = null
    private var checkIntervalsLoopJob: CallJob? = null
    /**
     * Built once so every restart of the repeating job runs the same action.
     */
    private val checkIntervalsAction: () -> Unit = { handleLoopAction() }
    /**
     * Last load state reported to listeners: -1 none yet, 1 loaded, 0 failed; events fire only
     * when this value changes.
     */
    private var readyCalled = -1

    /**
     * Level a primary scan must reach; entries below it are skipped. Starts as the highest entry
     * level and only decreases.
     */
    private var targetLevel = 0
    private var minimumLevel = 0

    var activeCallback: AdCallback? = null

    /**
     * Milliseconds chosen from the parent's loading mode; with no parent or any unlisted mode,
     * such as Optimal, it is 30000.
     */
    val requestInterval: Long
        get() = when (parent?.settings?.loadingMode) {
            LoadingManagerMode.FastestRequests -> 15_000
            LoadingManagerMode.FastRequests -> 25_000
            LoadingManagerMode.HighePerformance -> 45_000
            LoadingManagerMode.HighestPerformance -> 60_000
            else -> 30_000
        }

    /**
     * mediationInfos and status are parallel: status[i] is the agent for mediationInfos[i], or
     * null before checkAgentFor creates one.
     */
    val mediationInfos: Array<MediationInfoData>
    val status: Array<AdAgent?>

    val statusList: List<AdStatusHandler?>
        get() = status.asList()

    val orderList: List<MediationInfo>
        get() = mediationInfos.asList()

    /**
     * settings lists indices into providers in the order they will be scanned; an index out of
     * range or pointing at a null provider is dropped, so the arrays may be shorter than settings.
     */
    init {
        val mediationInfoList = ArrayList<MediationInfoData>()
        val adHandlerList = ArrayList<AdAgent?>()
        for (providerIndex in settings) {
            var mediationInfo: MediationInfoData?
            try {
                if (providerIndex >= providers.size) continue
                mediationInfo = providers[providerIndex] ?: continue
                targetLevel = targetLevel.coerceAtLeast(mediationInfo.lvl)
                // minimumLevel starts at zero, so it only goes below zero when a negative level is
                // present; while it is below targetLevel, lower levels remain to try.
                minimumLevel = minimumLevel.coerceAtMost(mediationInfo.lvl)
                var oldStatus: AdAgent? = null
                if (oldManager != null) {
                    // A reused agent moves to its new position and leaves the old manager, whose
                    // onDisable below disposes only the rest. activeIndex follows it only when
                    // the agent exists there.
                    val oldIndex = oldManager.mediationInfos.indexOf(mediationInfo)
                    if (oldIndex > -1) {
                        oldStatus = oldManager.status[oldIndex]
                        if (oldStatus != null) {
                            oldManager.status[oldIndex] = null
                            oldStatus.index = mediationInfoList.size
                            if (oldManager.activeIndex == oldIndex) {
                                activeIndex = mediationInfoList.size
                            }
                        }
                    }
                }
                mediationInfoList.add(mediationInfo)
                adHandlerList.add(oldStatus)
            } catch (ex: Throwable) {
                ex.logException()
            }
        }
        mediationInfos = mediationInfoList.toTypedArray()
        status = adHandlerList.toTypedArray()
        // Reused agents are bound to this manager only after both arrays exist.
        for (handler in status) {
            handler?.initManager(this)
        }
        // The old manager loses its callback, its polling loop and its pending retry before
        // onDisable disposes whatever agents were not taken over.
        if (oldManager != null) {
            activeCallback = oldManager.activeCallback
            // unsubscribe not handled parts for no leak
            oldManager.activeCallback = null
            oldManager.stopStackHandler()
            oldManager.waitValidUpdateStackJob?.cancel()
            oldManager.onDisable()
        }
        log("init ${adHandlerList.size} providers")
    }


    // Activate/Deactivate Manager
    fun isEnabled(): Boolean = enabled

    /**
     * An empty provider list leaves the manager disabled, so invoke and isAdCached stay inert.
     */
    fun onEnable() {
        if (!enabled) {
            if (mediationInfos.isEmpty()) {
                log("Unsuccessful attempt to activate since providers list empty.")
                return
            }
            enabled = true
            log("Will enabled")
            updateStack()
        }
    }

    /**
     * Disposes every slot, and the version bump makes any scan still running stop at its next
     * check.
     */
    open fun onDisable(message: String = "") {
        if (enabled) {
            log("Will disabled. $message")
            for (index in status.indices) {
                safeDisposeAd(index)
            }
            updateStackVersion++
            stopStackHandler()
            enabled = false
        }
    }

    protected fun safeDisposeAd(index: Int) {
        try {
            status[index]?.disposeAd()
        } catch (ex: Throwable) {
            exception(ex, index)
        }
    }

    /**
     * With no active slot, only the callback hears of the failure. Otherwise the failing agent is
     * disposed and put into an error state for cooldown on the handler thread, and if its slot is
     * still the active one, show runs again with the same callback.
     */
    open fun onShowFailed(error: String, cooldown: Long) {
        val localIndex = activeIndex
        if (localIndex < 0) {
            onShowFailedCallback(error)
        } else {
            CallHandler.post {
                safeDisposeAd(localIndex)
                status[localIndex]?.let {
                    it.message = error
                    it.setErrorState(cooldown)
                    startHandlerIntervals()
                }
                if (localIndex == activeIndex) {
                    activeIndex = -1
                    show(activeCallback)
                }
            }
        }
    }


    // Update Stack Methods
    fun updateStack() {
        // Passes this manager, as its own action, to CallHandler.self.
        CallHandler.self(this)
    }

    /**
     * Skips the pass without a parent, when disabled, with no entries or while paused; a visible
     * fullscreen ad or no network instead schedules a retry two seconds later.
     */
    override fun invoke() {
        if (parent == null || !enabled || mediationInfos.isEmpty())
            return
        if (parent.paused) {
            log("Update stack are skipped because Mediation manager is paused")
            return
        }
        waitValidUpdateStackJob?.cancel()
        when {
            parent.isFullscreenAdVisible() -> {
                log("Update stack are skipped. Fullscreen Ad shown already.")
                waitValidUpdateStackJob = updateStackDelayed()
                return
            }
            !CallHandler.isNetworkConnected() -> {
                log("Update stack are skipped. The internet is not reachable.")
                waitValidUpdateStackJob = updateStackDelayed()
                return
            }
        }

        // Taking the new version before scanning lets callbacks fired inside updateStatus, which
        // may call invoke or onDisable, end this pass at the checks that follow.
        updateStackVersion = (updateStackVersion + 1) % 1000
        val startVersion = updateStackVersion
        // Primary scan other agents
        val stackInfo = updateStackInfo(fromBelow = false, startVersion = startVersion)
        if (startVersion != updateStackVersion) return
        // When no agent has a cached ad and the loading mode is faster than Optimal
        // - run extended scanning from below
        if (minimumLevel == targetLevel &&
            parent.settings.loadingMode < LoadingManagerMode.Optimal &&
            status.indices.none { isAdCached(it) }) {
            updateStackInfo(fromBelow = true, startVersion = startVersion)
        }
        if (startVersion != updateStackVersion) return

        // Slots this pass could have filled: for example callStackSize 2 with five entries of
        // which four were skipped gives 1, so one waiting agent counts as a full stack.
        val startedCount = minOf(stackInfo.callStackSize.toInt(), status.size - stackInfo.skipped)
        log("Update Stack status. Is filled: ${stackInfo.inStack}/$startedCount")
        // While lower levels remain, a pass that found a ready ad, had nothing to start or left
        // slots empty lowers targetLevel by one and retries after two seconds. Otherwise polling
        // runs while slots are waiting or free and stops when the stack is full.
        when {
            // First load levels. Cue is finish.
            minimumLevel < targetLevel
                    && (stackInfo.readyOne || startedCount <= 0 || stackInfo.inStack < startedCount) -> {

                targetLevel--
                log("After Update: Target level has been reduced to $targetLevel")
                updateStackDelayed()
            }
            // Waiting for free agent to start
            stackInfo.needUpdateMore() -> {
                startHandlerIntervals()
            }
            // No empty slots
            else -> {
                tryStopHandlerIntervals()
            }
        }

        // Listeners are told only on a change of load state; next is read before each call, so the
        // walk does not depend on the node after its listener has run.
        if (stackInfo.readyOne) {
            if (readyCalled != 1) {
                readyCalled = 1
                var node = parent.onAdLoadEvent.root
                while (node != null) {
                    val next = node.next
                    try {
                        node.value.onAdLoaded(type)
                    } catch (ex: Throwable) { ex.logException("SafeEvent") }
                    node = next
                }
            }
        } else if (readyCalled != 0) {
            readyCalled = 0
            var node = parent.onAdLoadEvent.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onAdFailedToLoad(type, "No Fill")
                } catch (ex: Throwable) { ex.logException("SafeEvent") }
                node = next
            }
        }
    }

    private fun updateStackDelayed() = CallHandler.post(2000, this)

    /**
     * Each passing slot goes to the subclass's updateStatus, which may fill StackInfo slots and so
     * end the iteration early.
     */
    private fun updateStackInfo(fromBelow: Boolean, startVersion: Int): StackInfo {
        val stackInfo = StackInfo(this, targetLevel, fromBelow)
        for (systemIndex in stackInfo) {
            if (startVersion != updateStackVersion) break
            if (checkAgentFor(systemIndex, stackInfo)) {
                updateStatus(stackInfo)
            }
        }
        return stackInfo
    }

    /**
     * Returns true when the slot holds an agent ready for updateStatus. A missing or Pending agent
     * is first resolved through its network: an initializing network subscribes this manager and
     * takes up a waiting slot, a failed one is counted as skipped, and an idle one gets a new
     * agent.
     */
    private fun checkAgentFor(index: Int, stack: StackInfo): Boolean {
        var handler = status[index]
        val data = mediationInfos[index]
        if (handler == null || handler.currStatus == AdStatus.Pending) {
            val net = parent?.networks?.get(data.net)
            if (net == null) {
                stack.skipped++
                return false
            }
            when (net.state) {
                AdStatus.Pending -> {
                    net.subscribeOnInit(this)
                    net.initialize()
                    stack.setReadyCurrent(false)
                    requesting.remove(net.net)
                    return false
                }
                AdStatus.Loading -> {
                    net.subscribeOnInit(this)
                    stack.setReadyCurrent(false)
                    requesting.remove(net.net)
                    return false
                }
                AdStatus.Idle -> {}
                // A failed network leaves a placeholder in Pending status, so later passes look at
                // its network again instead of treating the slot as a live agent.
                AdStatus.Timeout, AdStatus.InitFailed -> {
                    if (handler == null) {
                        handler = AdAgentInvalid(this, index, AdStatus.Pending, net.errorMessage ?: "")
                        status[index] = handler
                    } else {
                        handler.message = net.errorMessage
                    }
                    stack.skipped++
                    return false
                }
                else -> {
                    stack.skipped++
                    return false
                }
            }
            // Blocked entries get an InitFailed placeholder that is not Pending, so later passes
            // return true and hand it to updateStatus; this pass does not count it as skipped.
            if (data.isBlocked()) {
                val errorMessage = "in black list Remote Setting"
                status[index] = AdAgentInvalid(this, index, AdStatus.InitFailed, errorMessage)
                log(errorMessage)
                return false
            }
            // An exception from initAgent is turned into the placeholder's message, giving the
            // same result as a null agent.
            val message = try {
                handler = net.initAgent(type, data)
                ""
            } catch (ex: Throwable) {
                handler = null
                ex.message ?: ""
            }
            if (handler == null) {
                status[index] = AdAgentInvalid(this, index, AdStatus.NotSupportedType, message)
                log("${data.identifier} Set handler failed. $message")
                stack.skipped++
                return false
            }
            // A new agent starts in FirstStart status with its slot index set before the parent is
            // notified.
            handler.currStatus = AdStatus.FirstStart
            handler.message = ""
            handler.index = index
            handler.initManager(this)
            status[index] = handler
            parent?.changeAdStatus(handler)
        }

        return true
    }

    /**
     * A paused or parentless manager does not poll; otherwise any earlier loop is cancelled so
     * only one runs.
     */
    protected fun startHandlerIntervals() {
        if (parent == null || parent.paused) return
        // One handler for all agents and cancel any other jobs
        checkIntervalsLoopJob?.cancel()
        checkIntervalsLoopJob = CallHandler.repeating(updateStackInterval, checkIntervalsAction)
    }

    /**
     * Polling continues in force-prepare mode or while any agent is still waiting on an operation.
     */
    protected fun tryStopHandlerIntervals() {
        if (parent?.forcePrepareAllNetworksMode == true)
            return
        for (agent in status) {
            if (agent?.isWaitingOperation() == true) return
        }
        stopStackHandler()
    }

    fun stopStackHandler() {
        checkIntervalsLoopJob?.cancel()
        checkIntervalsLoopJob = null
    }

    /**
     * Each waiting agent checks its state against the current time, and a true result triggers a
     * rescan. In force-prepare mode a rescan runs every tick; otherwise the loop stops once
     * nothing waits, and the rescan may start it again.
     */
    private fun handleLoopAction() {
        val time = System.currentTimeMillis()
        var noWaiting = true
        var canUpdateStack = false
        for (index in status.indices) {
            val handler = status[index]
            if (handler != null && handler.isWaitingOperation()) {
                noWaiting = false
                if (handler.checkState(time)) {
                    canUpdateStack = true
                }
            }
        }
        if (parent?.forcePrepareAllNetworksMode == true) {
            invoke()
        } else {
            if (noWaiting) {
                stopStackHandler()
            }
            if (canUpdateStack) {
                invoke()
            }
        }
    }

    /**
     * True when any slot holds an agent in Idle status that reports a cached ad; always false
     * while disabled.
     */
    fun isAdCached(): Boolean {
        if (!enabled) {
            log("You try get load state ${type.name} but manager is disabled!")
            return false
        }
        for (index in status.indices) {
            if (isAdCached(index)) return true
        }
        return false
    }

    /**
     * An exception from the agent is logged and treated as not cached.
     */
    protected open fun isAdCached(index: Int): Boolean {
        try {
            return status[index]?.let {
                it.currStatus == AdStatus.Idle && it.isAdCached()
            } ?: false
        } catch (ex: Throwable) {
            exception(ex, index)
            return false
        }
    }

    protected abstract fun updateStatus(stack: StackInfo)


    // Notify Callbacks
    open fun onLoaded(handler: AdAgent) {
        log("Loaded. Response seconds: ${handler.lastResponseTime}", handler.index)
        val haveMoreLevels = minimumLevel < targetLevel
        if (haveMoreLevels) {
            // Ad loaded, reduce target below the loaded ad level
            val curr = mediationInfos[handler.index]
            targetLevel = targetLevel.coerceAtMost(curr.lvl - 1)
            log("After loaded: Target level has been reduced to $targetLevel")
        }
        if (readyCalled != 1) {
            readyCalled = 1
            // Fast callback for AdLoadInfo handler
            var node = parent?.onAdLoadEvent?.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onAdLoaded(type)
                } catch (ex: Throwable) {
                    ex.logException("SafeEvent")
                }
                node = next
            }
        }
        if (haveMoreLevels) updateStack()
    }

    open fun onFailedToLoad(handler: AdAgent) {
        log("Failed to load: ${handler.message}", handler.index)
        updateStack()
    }

    abstract fun beforeRequest(index: Int)

    /**
     * Only the agent in the active slot reaches the callback; exceptions from the callback are
     * logged and never reach the agent.
     */
    open fun onShown(handler: AdAgent) {
        if (handler.index != activeIndex) return
        log("Shown", handler.index)
        try {
            activeCallback?.onShown(handler)
        } catch (ex: Throwable) {
            exception(ex)
        }
    }

    open fun onCompleted(handler: AdAgent) {
        if (handler.index != activeIndex) return
        log("Completed", handler.index)
        try {
            activeCallback?.onComplete()
        } catch (ex: Throwable) {
            exception(ex)
        }
    }

    open fun onClick(handler: AdAgent) {
        if (handler.index != activeIndex) return
        log("Click", handler.index)
        analyticsLog("Click", handler.index)
        try {
            activeCallback?.onClicked()
        } catch (ex: Throwable) {
            exception(ex)
        }
    }

    /**
     * A null handler reports a close without checking or clearing activeIndex; either way the
     * stack is updated afterwards to load again.
     */
    open fun onClosed(handler: AdAgent?) {
        if (handler != null) {
            if (handler.index != activeIndex) return
            log("Closed", handler.index)
            activeIndex = -1
        }
        try {
            activeCallback?.onClosed()
        } catch (ex: Throwable) {
            exception(ex)
        }
        updateStack()
    }

    open fun onShowFailedCallback(message: String) {
        try {
            activeCallback?.onShowFailed(message)
        } catch (ex: Throwable) {
            exception(ex)
        }
    }


    // Some useful funcs
    fun log(message: String, index: Int = -1) {
        if (Debug.isDebugBuild) {
            val net = if (index < 0 || index > mediationInfos.size - 1) {
                ""
            } else "[${mediationInfos[index].identifier}] "
            Debug.log("${type.name}\t$net$message")
        }
    }

    fun warning(message: String, index: Int = -1) {
        val net = if (index < 0 || index > mediationInfos.size - 1) {
            ""
        } else "[${mediationInfos[index].identifier}] "
        Debug.logWarning("${type.name}\t$net$message")
    }

    fun exception(ex: Throwable, index: Int = -1) {
        val net = if (index < 0 || index > mediationInfos.size - 1) {
            ""
        } else "[${mediationInfos[index].identifier}] "
        ex.logException(message = "${type.name} $net")
    }

    /**
     * Nothing is sent in demo ad mode or with analytics collection off; the adapter field is added
     * only for an index inside mediationInfos.
     */
    fun analyticsLog(action: String, index: Int, responseSeconds: Int = -1) {
        if (parent != null && !parent.isDemoAdMode
            && parent.settings.analyticsCollectionEnabled) {
            val params = mutableMapOf(
                "ad" to type.name,
                "action" to action
            )
            if (index > -1 && index < mediationInfos.size)
                params["adapter"] = mediationInfos[index].identifier
            CASAnalytics.log("PSV_AdEvent", params)
        }
    }


    abstract fun isVisible(): Boolean

    abstract fun show(callback: AdCallback?)


    /**
     * Single-use cursor that is its own iterator, walking slots up from -1 or, when fromBelow,
     * down from the end. It counts filled slots in inStack and skipped entries in skipped for the
     * pass that created it.
     */
    protected class StackInfo(
        private val manager: AdBaseManager,
        private val targetLevel: Int,
        private val fromBelow: Boolean
    ): Iterable<Int>, Iterator<Int> {
        var inStack:Byte = 0
        var isWaiting = false
        var readyOne = false
        var skipped: Byte = 0
        val callStackSize: Byte
        var index = if (fromBelow) manager.mediationInfos.size else -1

        // No parent gives size 0, so hasNext fails at once; a scan from below, remaining lower
        // levels or a mode slower than Optimal gives one slot, otherwise callCountInStack.
        init {
            callStackSize = if (manager.parent == null) {
                0
            } else if (fromBelow || manager.minimumLevel < targetLevel
                || manager.parent.settings.loadingMode > LoadingManagerMode.Optimal)
                1
            else manager.callCountInStack
        }

        override fun iterator() = this

        // Does the advancing itself, so next only returns index and each next must follow a
        // hasNext. Returns false once inStack reaches callStackSize, for example after two waiting
        // agents with size 2, and skips entries below targetLevel.
        override fun hasNext(): Boolean {
            if (inStack > callStackSize - 1)
                return false
            do {
                if (fromBelow) {
                    index--
                } else index++

                if (index < 0 || index > manager.mediationInfos.size - 1)
                    return false
                if (manager.mediationInfos[index].lvl >= targetLevel) {
                    return true
                }
                skipped++
            } while (true)
        }

        override fun next(): Int {
            return index
        }

        // A ready agent marks the whole stack full to end the scan, except in force-prepare mode,
        // where scanning continues; a not-ready one takes one slot and marks the pass as waiting.
        fun setReadyCurrent(ready: Boolean) {
            if (ready) {
                if (manager.parent?.forcePrepareAllNetworksMode == false) {
                    inStack = callStackSize
                }
                readyOne = true
            } else {
                inStack++
                isWaiting = true
            }
        }

        fun needUpdateMore(): Boolean {
            // For wait all networks work
            return manager.parent?.forcePrepareAllNetworksMode == true ||
                    // When waiting somebody
                    isWaiting ||
                    // When stack has free slots
                    inStack < callStackSize
        }
    }
}
