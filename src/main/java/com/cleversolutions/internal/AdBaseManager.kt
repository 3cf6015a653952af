/*
 * Each subclass drives one ad type. It keeps the mediation entries in order, with a parallel array
 * of agents, and decides which entries to initialize and load. invoke() is the update pass: once
 * the enabled, paused, fullscreen and internet checks pass, it walks entries at or above a target
 * level through StackInfo, creates agents via network wrappers and hands each index to the
 * subclass's updateStatus. The pass result decides level lowering, the repeating interval check,
 * and the loaded or no-fill events. Agent callbacks reach activeCallback only for the agent at
 * activeIndex, and most of them schedule another pass through updateStack.
 */
package com.cleversolutions.internal

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.CallJob
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.logException
import kotlin.math.max
import kotlin.math.min

/**
 * The manager is itself a () -> Unit, so it can be posted to CallHandler as the update pass.
 * settings holds indices into all_providers. A passed source manager hands over its matching
 * agents and callback, then is disabled.
 */
internal abstract class AdBaseManager(
    val type: AdType,
    settings: IntArray,
    all_providers: Array<out MediationInfoData?>,
    val parent: MediationManagerImpl,
    source: AdBaseManager?
) : () -> Unit {

    companion object {
        /**
         * Milliseconds used both for the delayed retry pass and for the period of the repeating
         * interval check.
         */
        const val update_stack_interval = 2000L
    }

    /**
     * Parallel to status: status[i] is the agent for mediationInfos[i]. Both arrays keep the order
     * of settings.
     */
    val mediationInfos: Array<MediationInfoData>
    /**
     * Entries stay null until the stack walk creates an agent or places an AdAgentInvalid for the
     * index.
     */
    val status: Array<AdAgent?>
    var activeCallback: AdCallback? = null
    /**
     * -1 means nothing is showing. Shown, click, completed and closed events from any other index
     * are dropped.
     */
    var activeIndex = -1
    protected var enabled = false
    /**
     * Each pass stamps this value. If it changes during the pass (onDisable or another invoke),
     * the rest of that pass is abandoned.
     */
    private var updateStackVersion = 0
    /**
     * -1 means no event has fired yet, 1 means loaded was last sent, 0 means no-fill was last
     * sent. This stops the same event repeating.
     */
    private var readyCalled = -1

    /**
     * targetLevel is the lowest lvl the stack walk accepts. It is lowered toward minimumLevel
     * while loads keep failing.
     */
    private var targetLevel = 0
    private var minimumLevel = 0
    val requesting: MutableMap<String, AdAgent> = mutableMapOf()
    private var checkIntervalsLoopJob: CallJob? = null
    private var waitValidUpdateStackJob: CallJob? = null
    /**
     * How many entries the walk may count as in stack before it stops, unless updateStackInfo
     * forces 1.
     */
    protected var callCountInStack: Byte = 2
    /**
     * Kept in one field so every repeating job started by startHandlerIntervals runs the same
     * lambda.
     */
    private val checkIntervalsAction = { handleIntervalsInternalThread() }

    init {
        val tmpStatus = mutableListOf<AdAgent?>()
        val tmpList = mutableListOf<MediationInfoData>()
        // Example: settings [2, 0, 5] with three providers keeps providers 2 and 0 in that order.
        // Index 5 is skipped, as is any null slot.
        repeat(settings.size) {
            try {
                val providerIndex = settings[it]
                if (providerIndex < all_providers.size) {
                    val mediationInfo = all_providers[providerIndex] ?: return@repeat
                    targetLevel = max(targetLevel, mediationInfo.lvl)
                    minimumLevel = min(minimumLevel, mediationInfo.lvl)
                    var inited: AdAgent? = null
                    if (source != null) {
                        // The match uses equality on MediationInfoData, so an entry present in
                        // both managers keeps its agent.
                        val oldProviderIndex = source.mediationInfos.indexOf(mediationInfo)
                        if (oldProviderIndex > -1) {
                            inited = source.status[oldProviderIndex]
                            if (inited != null) {
                                // A reused agent is rebound to its new position, which is
                                // tmpList.size before the add, and leaves the old manager, so
                                // disabling that one keeps its ad.
                                inited.setManager(this, tmpList.size)
                                source.status[oldProviderIndex] = null
                                // If the moved agent was the one showing, the new manager keeps
                                // treating it as active at its new index.
                                if (source.activeIndex == oldProviderIndex) {
                                    activeIndex = tmpList.size
                                }
                            }
                        }
                    }
                    tmpList.add(mediationInfo)
                    tmpStatus.add(inited)
                }
            } catch (ex: Throwable) {
                ex.logException()
            }
        }
        mediationInfos = tmpList.toTypedArray()
        status = tmpStatus.toTypedArray()

        if (source != null) {
            // The callback moves with the agents, so a moved active agent still reports to the
            // same caller.
            activeCallback = source.activeCallback
            source.activeCallback = null

            source.stopStackHandler()
            source.waitValidUpdateStackJob?.cancel()
            source.onDisable()
        }

        log("init " + tmpStatus.size + " providers")
    }

    val statusList: List<AdStatusHandler?> get() = status.asList()
    val orderList: List<MediationInfo> get() = mediationInfos.asList()

    /**
     * Chosen purely from the loading mode. Modes not listed get 30000 ms.
     */
    val requestInterval: Long
        get() = when (parent.settings.loadingMode) {
            LoadingManagerMode.FastestRequests -> 15000L
            LoadingManagerMode.FastRequests -> 25000L
            LoadingManagerMode.HighePerformance -> 45000L
            LoadingManagerMode.HighestPerformance -> 60000L
            else -> 30000L
        }

    fun isEnabled(): Boolean = enabled

    abstract fun isVisible(): Boolean

    abstract fun show(callback: AdCallback?, network: AdNetwork?)

    protected abstract fun updateStatus(stack: StackInfo)

    override fun invoke() {
        if (!enabled || mediationInfos.isEmpty()) return
        if (parent.paused) {
            log("Update stack are skipped because Mediation manager is paused")
            return
        }
        // Cancelling first keeps at most one delayed retry stored here.
        waitValidUpdateStackJob?.cancel()
        // A fullscreen ad or missing internet only postpones the pass. It is retried after
        // update_stack_interval.
        if (parent.isFullscreenAdVisible()) {
            log("Update stack are skipped. Fullscreen Ad shown already.")
            waitValidUpdateStackJob = updateStackAfterSecond()
            return
        }
        if (!CASWeakActivity.instance.let { it != null && it.internetReachability }) {
            log("Update stack are skipped. The internet is not reachable.")
            waitValidUpdateStackJob = updateStackAfterSecond()
            return
        }

        // The modulo keeps the counter within 0..999.
        updateStackVersion = (updateStackVersion + 1) % 1000
        val currentStackVersion = updateStackVersion

        val stack = updateStackInfo(false, currentStackVersion)
        if (currentStackVersion != updateStackVersion) {
            return
        }
        // With no level stepping and a mode below Optimal, a second walk runs only when no agent
        // holds a cached ad. That walk has ignoreCount set, so it goes from the last entry
        // backwards with a stack size of 1.
        if (minimumLevel == targetLevel && parent.settings.loadingMode < LoadingManagerMode.Optimal) {
            // Check cached states
            var needUpdate = true
            for (i in status.indices) {
                if (isAdCached(i)) {
                    needUpdate = false
                    break
                }
            }
            if (needUpdate) {
                updateStackInfo(true, currentStackVersion)
            }
        }
        if (currentStackVersion != updateStackVersion) {
            return
        }
        // Example: callStackSize 2, five agents and four skipped gives min(2, 1) = 1 slot that can
        // actually be filled.
        val readySize = min(stack.callStackSize.toInt(), status.size - stack.skipped)

        log("Update Stack status. Is filled: ${stack.inStack}/${readySize}")

        // A level is dropped when one ad is ready, nothing can fill, or the stack is short.
        // Example: target 2 and minimum 0 become target 1, with another pass in two seconds.
        if (minimumLevel < targetLevel && (stack.readyOne || readySize <= 0 || stack.inStack < readySize)) {
            targetLevel--
            log("After Update: Target level has been reduced to $targetLevel")
            updateStackAfterSecond()
        } else if (stack.needUpdateMore()) {
            startHandlerIntervals()
        } else {
            tryStopHandlerIntervals()
        }

        // Each listener's next node is read before it is called, so a listener that unsubscribes
        // does not break the walk. Its exceptions are logged and the walk goes on.
        if (stack.readyOne) {
            if (readyCalled != 1) {
                readyCalled = 1
                var node = parent.onAdLoadEvent.root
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
        } else if (readyCalled != 0) {
            readyCalled = 0
            var node = parent.onAdLoadEvent.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onAdFailedToLoad(type, "No Fill")
                } catch (ex: Throwable) {
                    ex.logException("SafeEvent")
                }
                node = next
            }
        }
    }

    abstract fun beforeRequest(index: Int)

    /**
     * An exception from disposing one agent is logged with its identifier and does not stop the
     * caller's loop.
     */
    protected fun safeDisposeAd(index: Int) {
        try {
            status[index]?.disposeAd()
        } catch (ex: Throwable) {
            exception(ex, index)
        }
    }

    /**
     * Returns true as soon as any index counts as cached, and false while disabled.
     */
    fun isAdCached(): Boolean {
        if (!enabled) {
            log("You try get load state " + type.name + " but manager is disabled!")
            return false
        }
        repeat(status.size) {
            if (isAdCached(it)) return true
        }
        return false
    }

    /**
     * An ad counts only if its agent is Idle and reports a cached ad. A null agent counts as not
     * cached.
     */
    protected open fun isAdCached(index: Int): Boolean {
        return try {
            status[index]?.run { currStatus == AdStatus.Idle && isAdCached } == true
        } catch (ex: Throwable) {
            exception(ex, index)
            false
        }
    }

    /**
     * With nothing active, the caller is told at once. Otherwise the work is posted to
     * CallHandler: the failed agent is disposed and put into an error state for delay, and if it
     * is still active, show is retried with the same callback.
     */
    open fun onShowFailed(error: String, delay: Long, network: AdNetwork?) {
        val index = activeIndex
        if (index < 0) {
            onShowFailedCallback(error)
        } else {
            CallHandler.post {
                safeDisposeAd(index)
                status[index]?.let {
                    it.message = error
                    it.setErrorState(delay)
                    startHandlerIntervals()
                }
                if (index == activeIndex) {
                    activeIndex = -1
                    show(activeCallback, network)
                }
            }
        }
    }

    /**
     * Disposes every agent and bumps the version, so a pass already running stops at its next
     * version check.
     */
    open fun onDisable(message: String = "") {
        if (enabled) {
            log("Will disabled. $message")
            repeat(status.size) {
                safeDisposeAd(it)
            }
            updateStackVersion++
            stopStackHandler()
            enabled = false
        }
    }

    /**
     * An empty entry list leaves the manager disabled. Enabling starts an update pass at once.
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
     * Example: target 3, minimum 0 and a load at lvl 2 give target min(3, 1) = 1. The loaded event
     * fires once, and a new pass follows only when the level was lowered.
     */
    open fun onLoaded(handler: AdAgent) {
        log("Loaded. Response seconds: ${handler.lastResponseTime}", handler.index)
        val reduceLevel = minimumLevel < targetLevel
        if (reduceLevel) {
            targetLevel = min(targetLevel, mediationInfos[handler.index].lvl - 1)
            log("After loaded: Target level has been reduced to $targetLevel")
        }
        if (readyCalled != 1) {
            readyCalled = 1
            var node = parent.onAdLoadEvent.root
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
        if (reduceLevel) {
            updateStack()
        }
    }

    /**
     * Every failed load triggers a new pass, so the walk can move on to other entries.
     */
    open fun onFailedToLoad(handler: AdAgent) {
        log("Failed to load: " + handler.message, handler.index)
        updateStack()
    }

    open fun onShown(handler: AdAgent) {
        if (handler.index != activeIndex) return
        log("Shown", handler.index)
        try {
            activeCallback?.onShown(handler)
        } catch (ex: Throwable) {
            exception(ex)
        }
    }

    open fun onShowFailedCallback(message: String) {
        try {
            activeCallback?.onShowFailed(message)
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

    open fun onCompleted(handler: AdAgent) {
        if (handler.index != activeIndex) return
        log("Completed", handler.index)
        try {
            activeCallback?.onComplete()
        } catch (ex: Throwable) {
            exception(ex)
        }
    }

    /**
     * A null handler still notifies the callback and schedules a pass, but leaves activeIndex as
     * it is.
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

    /**
     * Hands this manager, as the update pass, to CallHandler.self.
     */
    fun updateStack() {
        CallHandler.self(this)
    }

    private fun updateStackAfterSecond(): CallJob {
        return CallHandler.post(update_stack_interval, this)
    }

    /**
     * The stack size is forced to 1 when ignoring count, while levels are still being stepped, or
     * when the mode is above Optimal.
     */
    private fun updateStackInfo(ignoreCount: Boolean, expectVersion: Int): StackInfo {
        val maxStackSize = if (ignoreCount || minimumLevel < targetLevel
            || parent.settings.loadingMode > LoadingManagerMode.Optimal
        ) {
            1
        } else callCountInStack
        val stackInfo =
            StackInfo(mediationInfos, targetLevel, ignoreCount, parent, maxStackSize)
        // A version that is already stale skips the walk and returns the empty StackInfo.
        if (expectVersion == updateStackVersion) {
            for (index in stackInfo) {
                if (expectVersion != updateStackVersion) break
                var agent = status[index]
                val mediationInfo = mediationInfos[index]

                // Only missing or Pending agents go through the wrapper. Agents in any other
                // status go straight to updateStatus.
                if (agent == null || agent.currStatus == AdStatus.Pending) {
                    val wrapper = parent.networks?.get(mediationInfo.net)
                    if (wrapper != null) {
                        when (wrapper.state) {
                            AdStatus.Idle -> {
                                // Blocked entries get an InitFailed placeholder and are not
                                // counted as skipped.
                                if (mediationInfo.isBlocked) {
                                    status[index] = AdAgentInvalid(this, index, AdStatus.InitFailed, "in black list Remote Setting")
                                    log("in black list Remote Setting")
                                    continue
                                }
                                var errorMessage = ""
                                try {
                                    agent = when (type) {
                                        AdType.Banner -> wrapper.provider?.initBanner(mediationInfo)
                                        AdType.Rewarded -> wrapper.provider?.initRewarded(mediationInfo)
                                        AdType.Interstitial -> wrapper.provider?.initInterstitial(mediationInfo)
                                        else -> throw Exception("Not supported type ${type.name}")
                                    }
                                } catch (ex: Throwable) {
                                    errorMessage = ex.message ?: ""
                                }
                                // A null agent or an exception from the provider leaves a
                                // NotSupportedType placeholder that carries the exception message.
                                if (agent == null) {
                                    status[index] = AdAgentInvalid(this, index, AdStatus.NotSupportedType, errorMessage)
                                    log(mediationInfo.identifier + " Set handler failed. " + errorMessage)
                                    stackInfo.skipped++
                                    continue
                                }
                                // The new agent starts at FirstStart, is bound to this index and
                                // is reported to the parent before updateStatus runs.
                                agent.currStatus = AdStatus.FirstStart
                                agent.message = ""
                                agent.setManager(this, index)
                                status[index] = agent
                                parent.changeAdStatus(agent)
                            }
                            // A wrapper still pending is started and subscribed to. Its slot
                            // counts toward inStack as waiting, so the walk does not move past it.
                            AdStatus.Pending -> {
                                wrapper.subscribeOnInit(this)
                                wrapper.initialize()
                                stackInfo.setReadyCurrent(false)
                                requesting.remove(wrapper.net)
                                continue
                            }
                            AdStatus.Loading -> {
                                wrapper.subscribeOnInit(this)
                                stackInfo.setReadyCurrent(false)
                                requesting.remove(wrapper.net)
                                continue
                            }
                            // On a Timeout or InitFailed wrapper, a null slot gets a Pending
                            // placeholder, which routes it back to the wrapper on a later pass.
                            AdStatus.Timeout, AdStatus.InitFailed -> {
                                if (agent == null) {
                                    status[index] = AdAgentInvalid(this, index, AdStatus.Pending, wrapper.errorMessage ?: "")
                                } else {
                                    agent.message = wrapper.errorMessage
                                }
                                stackInfo.skipped++
                                continue
                            }
                            else -> {
                                stackInfo.skipped++
                                continue
                            }
                        }
                    } else {
                        stackInfo.skipped++
                        continue
                    }
                }
                // The subclass acts on the current index through stackInfo, for example by marking
                // it ready or waiting.
                updateStatus(stackInfo)
            }
        }
        return stackInfo
    }

    /**
     * Every waiting agent is checked against one timestamp, and any true result asks for a new
     * pass. If no agent is waiting, the loop stops. Force-prepare mode runs a pass on every tick.
     */
    private fun handleIntervalsInternalThread() {
        var empty = true
        var waitResponse = false
        val now = System.currentTimeMillis()

        status.forEach { handler ->
            if (handler != null && handler.isWaitingOperation()) {
                empty = false
                waitResponse = handler.checkState(now) || waitResponse
            }
        }
        if (parent.forcePrepareAllNetworksMode) {
            invoke()
        } else {
            if (empty) {
                stopStackHandler()
            }
            if (waitResponse) {
                invoke()
            }
        }
    }

    /**
     * Starting again replaces any running loop. Nothing starts while the parent is paused.
     */
    protected fun startHandlerIntervals() {
        if (!parent.paused) {
            checkIntervalsLoopJob?.cancel()
            checkIntervalsLoopJob = CallHandler.repeating(update_stack_interval, checkIntervalsAction)
        }
    }

    fun stopStackHandler() {
        checkIntervalsLoopJob?.cancel()
        checkIntervalsLoopJob = null
    }

    /**
     * The loop stays on in force-prepare mode or while any agent is still waiting on an operation.
     */
    protected fun tryStopHandlerIntervals() {
        if (parent.forcePrepareAllNetworksMode) {
            return
        }
        status.forEach {
            if (it != null && it.isWaitingOperation()) {
                return
            }
        }
        stopStackHandler()
    }

    /**
     * A single-use cursor that is its own iterator. It walks forward from 0, or backward from the
     * end when ignoreCount is set, and counts entries below targetLevel in skipped.
     */
    protected class StackInfo(
        private val source: Array<MediationInfoData>,
        private val targetLevel: Int,
        private val ignoreCount: Boolean,
        private val parent: MediationManagerImpl,
        val callStackSize: Byte
    ) : Iterator<Int>, Iterable<Int> {
        var inStack: Byte = 0
        var skipped: Byte = 0
        var readyOne = false
        var isWaiting = false
        var index = if (ignoreCount) source.size else -1

        /**
         * Ready fills inStack up to callStackSize, which ends the walk unless force-prepare mode
         * is on. Not ready adds one and marks the stack as waiting.
         */
        fun setReadyCurrent(isReady: Boolean) {
            if (isReady) {
                if (!parent.forcePrepareAllNetworksMode) {
                    inStack = callStackSize
                }
                readyOne = true
            } else {
                inStack++
                isWaiting = true
            }
        }

        /**
         * True means the interval loop should keep running.
         */
        fun needUpdateMore(): Boolean {
            return parent.forcePrepareAllNetworksMode || isWaiting || inStack < callStackSize
        }

        override operator fun iterator(): Iterator<Int> {
            return this
        }

        override fun hasNext(): Boolean {
            // Example: with callStackSize 2, the walk ends once inStack reaches 2.
            if (inStack > callStackSize - 1) {
                return false
            }
            while (true) {
                if (ignoreCount) index-- else index++
                if (index < 0) return false

                if (index > source.size - 1) return false
                if (source[index].lvl >= targetLevel) {
                    return true
                }
                skipped++
            }
        }

        /**
         * hasNext does the advancing, so it must be called before each next.
         */
        override operator fun next(): Int = index

    }

    /**
     * Nothing is logged in demo mode or when analytics collection is off. The adapter is added
     * only for an index inside mediationInfos.
     */
    fun analyticsLog(action: String, index: Int, responseSeconds: Int = -1) {
        if (parent.isDemoAdMode || !parent.settings.analyticsCollectionEnabled)
            return
        val logParams = mutableMapOf(
            "ad" to type.name,
            "action" to action,
        )
        if (index > -1 && index < mediationInfos.size) {
            logParams["adapter"] = mediationInfos[index].identifier
        }
        CASAnalytics.log("PSV_AdEvent", logParams)
    }

    /**
     * The identifier prefix is added only when index falls inside mediationInfos.
     */
    fun exception(e: Throwable, index: Int = -1) {
        var indexLog = ""
        if (index in 0..(mediationInfos.size - 1)) {
            indexLog = "[" + mediationInfos[index].identifier + "] "
        }
        e.logException(null, type.name + " " + indexLog)
    }

    /**
     * Only debug builds write anything.
     */
    fun log(message: String, index: Int = -1) {
        if (Debug.isDebugBuild) {
            var indexLog = ""
            if (index in 0..(mediationInfos.size - 1)) {
                indexLog = "[" + mediationInfos[index].identifier + "] "
            }
            Debug.log(type.name + "\t" + indexLog + message)
        }
    }

    /**
     * Unlike log, warnings are written in every build.
     */
    fun warning(message: String, index: Int = -1) {
        var indexLog = ""
        if (index in 0..(mediationInfos.size - 1)) {
            indexLog = "[" + mediationInfos[index].identifier + "] "
        }
        Debug.logWarning(type.name + "\t" + indexLog + message)
    }

}
