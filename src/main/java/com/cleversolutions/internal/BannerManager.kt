/*
 * Picks which banner agent is on screen and keeps that choice in sync with visibility, the
 * requested size and the target network. Calls such as show, hide, updateSize and the load
 * callbacks change state here, then go through delayedUpdateVisible, which posts
 * updateVisibleMainThread to the main thread. That method scans the status agents in order and
 * makes the first ready, idle, size-matching agent the active one, hiding the one shown before.
 * lastShownTimestamp and the single pending job together hold back a switch to a newly loaded
 * agent until the minimum banner visible time has passed.
 */
package com.cleversolutions.internal

import androidx.annotation.MainThread
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.CallJob
import com.cleversolutions.basement.logException

internal class BannerManager : AdBaseManager {

    /**
     * The size every agent must have loaded before it can be shown or counted as cached.
     */
    var size: AdSize
        private set

    /**
     * When null, any network may be shown; otherwise only agents of this network qualify.
     */
    private var targetNetwork: AdNetwork? = null
    private var lastShownTimestamp = 0L
    private var visible = false
    /**
     * At most one delayed visibility update is pending; a non-forced request is dropped while this
     * is set.
     */
    private var updateVisibleDelayedJob: CallJob? = null

    private val updateVisibleMainThreadAction: () -> Unit = {
        updateVisibleMainThread()
    }

    private val showCurrentMainThreadAction: () -> Unit = {
        onShownCurrent()
    }

    /**
     * Starts with no settings or providers and the default size.
     */
    constructor(parent: MediationManagerImpl) : super(AdType.Banner, intArrayOf(), arrayOf(), parent, null) {
        size = AdSize.default
    }

    /**
     * Copies size, visibility, target network and last-shown time from source, so a rebuilt
     * manager keeps showing the same state. If status is empty, only the default size is set.
     */
    constructor(settings: IntArray, all_providers: Array<out MediationInfoData?>, parent: MediationManagerImpl, source: BannerManager?)
            : super(AdType.Banner, settings, all_providers, parent, source) {
        if (status.isEmpty()) {
            size = AdSize.default
            return
        }
        if (source == null) {
            size = AdSize.default
        } else {
            size = source.size
            lastShownTimestamp = source.lastShownTimestamp
            visible = source.visible
            targetNetwork = source.targetNetwork
        }
    }

    /**
     * Also resets lastShownTimestamp, so once an update runs or a show fails, the next non-forced
     * update is not held back by the old show time.
     */
    private fun cancelDelayedUpdateVisible() {
        updateVisibleDelayedJob?.cancel()
        updateVisibleDelayedJob = null

        lastShownTimestamp = 0L
    }

    /**
     * Forced updates run at once and replace any pending job. Otherwise the delay is whatever is
     * left of the minimum visible time. For example, shown 3000 ms ago with a 10000 ms minimum
     * gives 7000.
     */
    private fun delayedUpdateVisible(forceUpdate: Boolean) {
        val delay = if (forceUpdate) {
            updateVisibleDelayedJob?.cancel()
            0L
        } else if (updateVisibleDelayedJob == null)
            lastShownTimestamp - System.currentTimeMillis() + AdsSettingsImpl.minimum_banner_visible_time
        else return

        // Nothing is scheduled without a callback or while disabled.
        if (isVisibleValid()) {
            updateVisibleDelayedJob = CallHandler.main(delay, updateVisibleMainThreadAction)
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

    /**
     * Reports the current active agent as shown. With no active index, or an empty slot at it, it
     * starts show again with the stored callback and network.
     */
    @MainThread
    internal fun onShownCurrent() {
        val i = activeIndex
        if (i < 0) show(activeCallback, targetNetwork)
        else {
            status[i]?.let { agent ->
                onShown(agent)
            } ?: run {
                activeIndex = -1
                show(activeCallback, targetNetwork)
            }
        }
    }

    /**
     * Reselects the active agent. Only the first agent that passes every check wins, because
     * activeIndex > -1 fails all later ones. The agent shown before is hidden if it loses.
     */
    @MainThread
    internal fun updateVisibleMainThread() {
        cancelDelayedUpdateVisible()

        if (!isVisibleValid()) return

        val oldIndex = activeIndex
        activeIndex = -1
        val anyNet = targetNetwork == null
        // An agent that throws is put into an error state for 120000 ms and dropped as the
        // candidate.
        status.forEach { handler ->
            if (handler is AdBannerAgent) {
                try {
                    if (!visible || activeIndex > -1
                            || handler.currStatus != AdStatus.Idle
                            || handler.loadedSize != size
                            || !anyNet && targetNetwork != handler.network
                            || !handler.isAdReady()) {
                        if (oldIndex == handler.index) {
                            log("Hidden", handler.index)
                            try {
                                handler.hideAd()
                            } catch (ex: Throwable) {
                                ex.logException(identifier = handler.identifier)
                            }
                        }
                    } else activeIndex = handler.index
                } catch (ex: Throwable) {
                    exception(ex, handler.index)
                    handler.message = "show failed:" + ex.message
                    handler.setErrorState(120000L)
                    startHandlerIntervals()
                    if (activeIndex == handler.index)
                        activeIndex = -1
                }
            }
        }
        val i = activeIndex
        if (i > -1) {
            // The ad is shown again only when the choice changed. If the same agent stays active,
            // only the shown notice is sent.
            if (oldIndex != i) {
                try {
                    status[i]!!.tryShowAd()

                    // The last agent in status does not set the show time, so a later load does
                    // not wait for it.
                    if (i < status.size - 1)
                        lastShownTimestamp = System.currentTimeMillis()
                } catch (ex: Throwable) {
                    exception(ex, activeIndex)
                    onShowFailed("show failed:" + ex.message, 120000L, targetNetwork)
                    return
                }
            }
            onShownCurrent()
        } else if (visible) {
            log("Show ${targetNetwork ?: ""} Failed. No Fill")
            onShowFailedCallback("No Fill")
        } else {
            if (oldIndex == -1) log("Hidden", oldIndex)
            activeCallback?.onClosed()
            activeCallback = null
        }
    }

    override fun beforeRequest(index: Int) {
        log("Request Size$size", index)
    }

    /**
     * Hiding goes through a forced update, which hides the active agent and closes the callback.
     * It always returns true.
     */
    fun hide(): Boolean {
        log("BannerManager.hide")
        if (visible) {
            log("BannerManager.hide validate")
            visible = false
            delayedUpdateVisible(true)
        }
        return true
    }

    /**
     * A cached ad of another size does not count.
     */
    override fun isAdCached(index: Int): Boolean {
        return super.isAdCached(index) && (status[index] as? AdBannerAgent)?.loadedSize == size
    }

    override fun isVisible(): Boolean = visible

    override fun onDisable(message: String) {
        // The active banner is hidden on the main thread, waiting briefly, before the callback is
        // told the ad is disabled.
        if (enabled && activeIndex > -1) {
            try {
                CallHandler.awaitMain(10L) {
                    (status[activeIndex] as? AdBannerAgent)?.hideAd()
                }
            } catch (ex: Throwable) {
                exception(ex, activeIndex)
            }
            onShowFailedCallback("Ad is disabled")
        }
        super.onDisable(message)
    }

    override fun onFailedToLoad(handler: AdAgent) {
        super.onFailedToLoad(handler)
        // If the active agent failed, another one is chosen at once.
        if (activeIndex == handler.index) {
            delayedUpdateVisible(true)
        }
    }

    override fun onLoaded(handler: AdAgent) {
        super.onLoaded(handler)
        // A new load only matters if nothing is shown or it comes before the active agent in
        // order. The switch then waits for the minimum visible time.
        if (visible && (activeIndex < 0 || activeIndex > handler.index)) {
            delayedUpdateVisible(false)
        }
    }

    override fun onShowFailed(error: String, delay: Long, network: AdNetwork?) {
        cancelDelayedUpdateVisible()
        super.onShowFailed(error, delay, network)
    }

    /**
     * Proceeds only for a new callback, a hidden banner or no active agent. A repeat call on a
     * showing banner does nothing.
     */
    override fun show(callback: AdCallback?, network: AdNetwork?) {
        if (callback == null) {
            warning("Banner Show skipped. AdCallback cannot be NULL.")
            return
        }
        log("BannerManager.Show")
        val newRequest = activeCallback != callback
        if (newRequest || !visible || activeIndex < 0) {
            log("BannerManager.Show validate")
            // The old callback is closed before it is replaced while a banner is showing.
            if (newRequest && visible) {
                activeCallback?.onClosed()
            }
            activeCallback = callback
            targetNetwork = network
            visible = true

            // If the active agent already fits the requested network, only the shown notice is
            // posted and no reselection runs.
            if (activeIndex > -1
                    && (network == null || mediationInfos[activeIndex].net == network.name)) {
                // Current state is valid, only notify about the shown ad
                CallHandler.main(0L, showCurrentMainThreadAction)
            } else delayedUpdateVisible(true)
        }
    }

    /**
     * A size change hides the active agent, drops it as active and forces a reselection, since
     * loaded ads of the old size no longer qualify.
     */
    fun updateSize(ad_size: AdSize) {
        if (size != ad_size) {
            size = ad_size
            log("Ad size changed to $ad_size")

            try {
                if (activeIndex > -1)
                    (status[activeIndex] as? AdBannerAgent)?.let { agent ->
                        CallHandler.main {
                            agent.hideAd()
                        }
                    }
            } catch (ex: Throwable) {
                exception(ex, activeIndex)
            }
            activeIndex = -1

            invoke()
            delayedUpdateVisible(true)
        }
    }

    /**
     * Decides for one stack entry whether its agent counts as ready, is loading, is waiting or is
     * skipped. An agent holding another size may load again even while Loading or after Timeout.
     * One holding the current size reloads only from Idle or FirstStart.
     */
    override fun updateStatus(stack: StackInfo) {
        val adAgent = status[stack.index] as? AdBannerAgent ?: return
        val otherSizeLoaded = adAgent.loadedSize != size
        val forced = adAgent.currStatus == AdStatus.FirstStart
        val canLoad = if (otherSizeLoaded)
            when (adAgent.currStatus) {
                AdStatus.Idle, AdStatus.FirstStart,
                AdStatus.Timeout, AdStatus.Loading -> true

                else -> false
            }
        else when (adAgent.currStatus) {
            AdStatus.Idle, AdStatus.FirstStart -> true
            AdStatus.Loading -> {
                stack.setReadyCurrent(false)
                return
            }
            AdStatus.Error, AdStatus.Timeout -> {
                stack.isWaiting = true
                false
            }
            else -> false
        }
        if (canLoad) {
            try {
                // With a cached ad of the current size, no request is made. A FirstStart agent is
                // also reported as loaded.
                if (!otherSizeLoaded && adAgent.isAdCached) {
                    stack.setReadyCurrent(true)
                    if (forced) adAgent.onAdLoaded()
                } else if (adAgent.tryRequestAd()) stack.setReadyCurrent(false)
                else ++stack.skipped
            } catch (ex: Throwable) {
                exception(ex, stack.index)
                // A request that throws puts the agent into a 120000 ms error state, and the entry
                // is counted as skipped.
                adAgent.setErrorState(120000L)
                adAgent.message = ex.message
                ++stack.skipped
            }
        } else ++stack.skipped
    }
}
