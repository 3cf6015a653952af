/*
 * Tracks one mediation agent's load and show lifecycle inside an AdBaseManager. It keeps a status,
 * an error message, a cached flag and a deadline stamp; checkState compares the deadline against
 * the clock to turn Loading into Timeout and to return other statuses to Idle. tryRequestAd starts
 * a load through the subclass's requestAd. The subclass then reports results through the onAd*
 * callbacks, which are routed through CallHandler to internal handlers that update state and
 * notify the manager and its parent. For networks whose load_mode is above 1, the manager's
 * requesting map lets one agent per network hold the request slot, and the paths that end a
 * request clear that entry. setManager must be called first: without a manager, tryRequestAd
 * returns false and most properties fall back to defaults.
 */
package com.cleversolutions.ads.mediation

import androidx.annotation.MainThread
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.LoadingNetMode
import com.cleversolutions.ads.targetad.TargetAdException
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.logException
import com.cleversolutions.internal.AdBaseManager
import com.cleversolutions.internal.AdsSettingsImpl
import java.util.concurrent.ExecutionException
import kotlin.math.max
import kotlin.math.min

/**
 * The Agent for base mediation management.
 */
abstract class AdAgent : AdStatusHandler {

    internal var index = 0
    internal var manager: AdBaseManager? = null

    /**
     * Cleared on load failure, show failure, close and dispose, and when a new request starts
     * unless the status is already Idle.
     */
    private var mAdReady = false
    override val isAdCached: Boolean
        get() = mAdReady

    internal var currStatus: AdStatus = AdStatus.Pending
    override val status: AdStatus
        get() = currStatus

    // Store time when agent can be changed to next state
    private var statusTimeStamp: Long = -1
    private var lastRequestTimeStamp = 0L
    /**
     * Starts as the manager's value in setManager. Failures grow it by a sixth up to 180000 ms,
     * and loads raise it to the observed response time. It sets both the error wait and, at one
     * fifth, the load timeout.
     */
    private var requestInterval: Long = 0

    // Store any error message or state.
    internal var message: String? = null
    override val error: String
        get() = message ?: ""

    @Throws(ExecutionException::class)
    abstract fun requestAd(): String?

    @MainThread
    @Throws(TargetAdException::class)
    abstract fun showAd()


    /**
     * Skiped and Ignored both set the deadline to Long.MAX_VALUE, so Skiped is excluded before the
     * deadline test. Ignored is not excluded, so it counts as waiting.
     */
    internal fun isWaitingOperation(): Boolean {
        when (currStatus) {
            AdStatus.InitFailed,
            AdStatus.NotSupportedType,
            AdStatus.Skiped -> return false
            else -> {}
        }
        // Any status with a deadline set (not -1) counts as waiting.
        if (statusTimeStamp >= 0) return true
        return false
    }

    fun log(message: String) {
        manager?.log(message, index)
    }

    fun warning(message: String) {
        manager?.warning(message, index)
    }

    override val loadingMode: String
        get() = manager?.let { LoadingNetMode.toString(it.mediationInfos[index].load_mode) } ?: "Unknown"

    override val identifier: String
        get() = manager?.mediationInfos?.get(index)?.identifier ?: ""

    /**
     * Without a manager the agent is treated as demo.
     */
    val isDemo: Boolean
        get() = manager?.run { parent.isDemoAdMode || mediationInfos[index].isDemo } ?: true

    val isLoading: Boolean
        get() = currStatus == AdStatus.Loading || currStatus == AdStatus.Timeout

    override val adSettings: AdsSettings
        get() = manager?.parent?.settings ?: throw Exception("To use this method, you must wait for the agent to initialize by MediationManager.")

    override val adType: AdType
        get() = if (manager == null) AdType.None else manager!!.type

    /**
     * This is false when no manager is attached, because a null activeIndex never equals index.
     */
    val isVisible: Boolean
        get() = manager?.activeIndex == index

    val statusName: String
        get() = currStatus.name

    /**
     * Seconds from the last request to its loaded response.
     */
    var lastResponseTime: Int = 0
        private set

    /** Marks the loaded ad as cached. */
    open fun setCached() {
        mAdReady = true
    }

    /**
     * Later failures and loads adjust this agent's copy of requestInterval, not the manager's.
     */
    internal fun setManager(manager: AdBaseManager, index: Int) {
        this.manager = manager
        this.index = index
        requestInterval = manager.requestInterval
    }

    /**
     * A negative delay means requestInterval. For example, with 10000 the status stays Error until
     * now + 10 s, after which checkState moves it to Idle. The network slot is released only if
     * this agent holds it.
     */
    internal fun setErrorState(delay: Long = -1L) {
        currStatus = AdStatus.Error
        statusTimeStamp = System.currentTimeMillis() + if (delay < 0) requestInterval else delay
        manager?.parent?.changeAdStatus(this)
        lastRequestTimeStamp = 0
        cancelManagerRequestModeIfThis()
    }

    /**
     * Returns true only when it changed the status. For example, with requestInterval 30000 and a
     * request at t, the deadline is t+6000. At t+6001 Loading becomes Timeout until t+36001. After
     * that, Timeout falls into the else branch and becomes Idle.
     */
    internal fun checkState(curr_time: Long): Boolean {
        if (currStatus == AdStatus.Pending || currStatus == AdStatus.InitFailed)
            return false
        // Is not timed out if time is -1
        if (statusTimeStamp < 0 || statusTimeStamp >= curr_time)
            return false
        // Timeout
        when (currStatus) {
            AdStatus.Loading -> {
                currStatus = AdStatus.Timeout
                message = "Request timeout"
                statusTimeStamp = curr_time + requestInterval
            }
            else -> {
                cancelManagerRequestMode()
                currStatus = AdStatus.Idle
                message = null
                statusTimeStamp = -1
            }
        }
        manager?.parent?.changeAdStatus(this)
        return true
    }

    @Throws(ExecutionException::class)
    internal fun tryRequestAd(): Boolean {
        val parent = manager ?: return false
        val info = parent.mediationInfos[index]
        // A load_mode above 1 allows one requesting agent per network. If another agent holds the
        // slot, only the message changes and false is returned.
        if (info.load_mode > 1) {
            val requestingAgent = parent.requesting[info.net]
            if (requestingAgent != null && requestingAgent != this) {
                message = "Another is already processed"
                return false
            }
        }
        parent.beforeRequest(index)
        // Start request
        currStatus = AdStatus.Loading
        message = requestAd()
        // A null or empty result from requestAd means the request started.
        val started = message.isNullOrEmpty()
        // Set waiting answer after start or set Idle if error
        if (started) {
            // With requestInterval 30000 the load deadline falls 6000 ms after this stamp.
            // onAdLoadedInternal also uses the stamp to measure response time.
            lastRequestTimeStamp = System.currentTimeMillis()
            // Set timeout to 20% from request Interval
            statusTimeStamp = lastRequestTimeStamp + requestInterval / 5
            // The cached flag is kept only if the status is already Idle at this point. Otherwise
            // the old cache is dropped.
            if (currStatus != AdStatus.Idle)
                mAdReady = false
            if (info.load_mode > 1)
                parent.requesting[info.net] = this
        } else {
            // A non-empty result is an error message. The agent goes Idle with no deadline and
            // releases the network slot, whichever agent held it.
            log("load canceled with error: $message")
            currStatus = AdStatus.Idle
            statusTimeStamp = -1
            cancelManagerRequestMode()
        }
        parent.parent.changeAdStatus(this)
        return started
    }

    @MainThread
    @Throws(TargetAdException::class)
    internal fun tryShowAd() {
        // The identifier is stored before showAd runs, so it is written even if showAd throws.
        manager?.let {
            // Remember the identifier of the last shown mediation for this ad type
            AdsSettingsImpl.getSharedPreferences()?.edit()
                    ?.putString(AdsSettingsImpl.lastInfoPrefs + it.type.name, identifier)
                    ?.apply()
        }
        showAd()
    }

    /**
     * Removes the network's requesting entry whichever agent holds it.
     */
    private fun cancelManagerRequestMode() {
        manager?.let {
            if (it.requesting.isEmpty()) return
            val info = it.mediationInfos[index]
            if (info.load_mode > 1) {
                it.requesting.remove(info.net)
            }
        }
    }

    /**
     * Unlike cancelManagerRequestMode, this removes the entry only when this agent is the holder.
     */
    private fun cancelManagerRequestModeIfThis() {
        manager?.let {
            if (it.requesting.isEmpty()) return
            val info = it.mediationInfos[index]
            if (info.load_mode > 1 && it.requesting[info.net] == this) {
                it.requesting.remove(info.net)
            }
        }
    }

    /**
     * Nothing changes for NotSupportedType or InitFailed, or while the network wrapper is in
     * Error, Timeout or InitFailed; in that last case it only logs. Otherwise Pending becomes
     * Ignored, Ignored becomes Pending, Skiped becomes Idle and any other status becomes Skiped. A
     * deadline of Long.MAX_VALUE keeps checkState from ever expiring Ignored or Skiped.
     */
    override fun toggleIgnoreMode() {
        if (currStatus != AdStatus.NotSupportedType && currStatus != AdStatus.InitFailed) {
            val agent = manager?.parent?.networks?.get(network.name) ?: return log("Network wrapper not found for ${network.name}")
            when (agent.state) {
                AdStatus.Error,
                AdStatus.Timeout,
                AdStatus.InitFailed -> log("Network right now " + agent.state.name)
                else -> {
                    when (currStatus) {
                        AdStatus.Skiped -> {
                            statusTimeStamp = -1
                            message = ""
                            currStatus = AdStatus.Idle
                        }
                        AdStatus.Ignored -> {
                            statusTimeStamp = -1
                            message = ""
                            currStatus = AdStatus.Pending
                        }
                        AdStatus.Pending -> {
                            statusTimeStamp = Long.MAX_VALUE
                            currStatus = AdStatus.Ignored
                        }
                        else -> {
                            currStatus = AdStatus.Skiped
                            statusTimeStamp = Long.MAX_VALUE
                            message = "Ignored"
                        }
                    }
                    // Set info to Manager
                    manager?.let {
                        it.parent.changeAdStatus(this)
                        it.updateStack()
                    }
                }
            }
        }
    }

    ///* Info callbacks *///

    open fun onAdLoaded() {
        // The posted callback runs onAdLoadedInternal with a delay of 0.
        CallHandler.post(0, AgentCallback(0))
    }
    /**
     * Action codes run 0 load, 1 shown, 2 click, 3 completed, 4 closed. Any other value does
     * nothing.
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
    /**
     * For example, with requestInterval 30000 and a response after 45000 ms, the interval becomes
     * 45000 and lastResponseTime becomes 45. A stamp of 0, meaning no tracked request, skips the
     * measurement.
     */
    private fun onAdLoadedInternal() {
        // Set cache
        setCached()
        message = null
        currStatus = AdStatus.Idle
        statusTimeStamp = -1
        manager?.let {
            if (lastRequestTimeStamp > 0) {
                val timeSpan = System.currentTimeMillis() - lastRequestTimeStamp
                requestInterval = max(it.requestInterval, timeSpan)
                lastResponseTime = (timeSpan / 1000).toInt()
            }
            lastRequestTimeStamp = 0
            // Remove from requested for continue requesting other
            val info = it.mediationInfos[index]
            // Only load_mode 2 releases the network slot here. Other modes above 1 keep it until a
            // failure, close or timeout clears it.
            if (info.load_mode == 2 && it.requesting[info.net] == this) {
                it.requesting.remove(info.net)
            }
            it.onLoaded(this)
            it.parent.changeAdStatus(this)
        }
    }

    /**
     * The delay is in seconds and is handled on the CallHandler post.
     */
    open fun onAdFailedToLoad(message: String?, delay: Float = -1f) {
        CallHandler.post { onAdFailedToLoadInternal(message, delay) }
    }
    private fun onAdFailedToLoadInternal(message: String?, delay: Float = -1f) {
        mAdReady = false
        this.message = message
        statusTimeStamp = Long.MAX_VALUE
        currStatus = AdStatus.Error
        lastRequestTimeStamp = 0
        // A negative delay waits requestInterval and then grows it. For example, 60000 waits 60 s
        // and the next wait becomes 70000, never above 180000. A delay of zero goes straight to
        // Idle. A positive delay is converted to milliseconds.
        if (delay < 0f) {
            // Automatic wait requestInterval if not set time
            statusTimeStamp = System.currentTimeMillis() + requestInterval
            // Increase wait time by a sixth and set max 3 min
            requestInterval = min(requestInterval + (requestInterval / 6), 180000L)
        } else if (delay == 0f) {
            // Change mode
            statusTimeStamp = -1
            currStatus = AdStatus.Idle
        } else
            statusTimeStamp = System.currentTimeMillis() + (delay * 1000).toLong()
        cancelManagerRequestMode()
        manager?.let {
            it.parent.changeAdStatus(this)
            it.onFailedToLoad(this)
        }
    }

    @MainThread
    open fun isAdReady(): Boolean = isAdCached

    /**
     * Shown, click and completed are forwarded to the manager through AgentCallback using
     * CallHandler.self.
     */
    open fun onAdShown() {
        CallHandler.self(AgentCallback(1))
    }

    fun onAdClicked() {
        CallHandler.self(AgentCallback(2))
    }

    fun onAdCompleted() {
        CallHandler.self(AgentCallback(3))
    }

    /**
     * Close handling is posted with a delay of 200 before onClosedAfterDelay runs.
     */
    open fun onAdClosed() {
        CallHandler.post(200, AgentCallback(4))
    }

    private fun onClosedAfterDelay() {
        mAdReady = false
        // Readiness is recomputed by calling isAdReady through CallHandler.awaitMain with the
        // argument 30. Any throwable is logged and treated as not ready.
        mAdReady = try {
            CallHandler.awaitMain(30) {
                isAdReady()
            }
        } catch (e: Throwable) {
            e.logException(place = "OnClosed")
            false
        }
        cancelManagerRequestMode()
        manager?.let {
            it.onClosed(this)
            it.parent.changeAdStatus(this)
        }
    }

    /**
     * Only the agent that is currently active reports the failure to the manager. Any other agent
     * just drops its cache.
     */
    fun showFailed(error: String, delay: Long) {
        mAdReady = false
        if (isVisible) {
            manager?.onShowFailed(error, delay, null)
                    ?: warning("Show failed skipped because Manager is Null")
        }
    }

    /**
     * Subclasses override this to release their ad. The base version only clears the cached flag
     * and logs.
     */
    open fun disposeAd() {
        mAdReady = false
        log("Disposed")
    }

    protected open fun onDestroyMainThread(lastView: Any) {}

    /**
     * The view is captured before posting and handed to onDestroyMainThread on the main thread.
     * Nothing is posted when there is no view.
     */
    protected fun destroyMainThread() {
        val lastView = getView()
        if (lastView != null)
            CallHandler.main {
                onDestroyMainThread(lastView)
            }
    }
}
