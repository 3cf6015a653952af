/*
 * Shows full-screen ads on top of AdBaseManager by picking the first Idle, cached and ready agent
 * in index order, recording its slot in activeIndex, and reporting refusals or no fill through
 * onShowFailedCallback. show installs the caller's callback and validates, then hands
 * showMainThread to CallHandler.awaitMain, and showMainThread validates again before scanning
 * agents. activeIndex is -1 when no agent is recorded as showing, and while it is set every new
 * show call is refused. It is reset when a show attempt throws, when the recorded agent fails to
 * load, and when nothing could be shown. updateStatus reports each agent's state into a StackInfo
 * as ready, not ready, skipped or waiting.
 */
package com.cleversolutions.internal

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.basement.CallHandler

internal open class InterstitialManager(
    type: AdType,
    settings: IntArray,
    all_providers: Array<MediationInfoData>,
    parent: MediationManagerImpl,
    source: AdBaseManager?
) : AdBaseManager(type, settings, all_providers, parent, source) {

    /**
     * Starts with no settings, no providers and no source manager. validateShowCall refuses every
     * show while status is empty.
     */
    constructor(type: AdType, parent: MediationManagerImpl) : this(
        type,
        IntArray(0),
        emptyArray(),
        parent,
        null
    )

    constructor(
        parent: MediationManagerImpl
    ) : this(AdType.Interstitial, parent)

    constructor(
        settings: IntArray,
        all_providers: Array<MediationInfoData>,
        parent: MediationManagerImpl,
        source: AdBaseManager?
    ) : this(AdType.Interstitial, settings, all_providers, parent, source)

    /**
     * Visible means an agent index is recorded as showing, not that its ad is confirmed on screen.
     */
    override fun isVisible(): Boolean {
        return activeIndex > -1
    }

    override fun onClosed(handler: AdAgent?) {
        super.onClosed(handler)
        if (handler != null) {
            analyticsLog("Closed", handler.index)
        }
    }

    override fun onFailedToLoad(handler: AdAgent) {
        super.onFailedToLoad(handler)
        if (activeIndex == handler.index) {
            activeIndex = -1
        }
    }

    override fun onShown(handler: AdAgent) {
        super.onShown(handler)
        analyticsLog("Shown", handler.index)
    }

    override fun show(callback: AdCallback?, network: AdNetwork?) {
        // The caller's callback replaces the current one before validation, and shownCallback
        // keeps the old one for the restore below.
        val shownCallback = activeCallback
        activeCallback = callback
        if (!validateShowCall()) {
            // A refused call leaves the callback of the ad on screen in place
            if (isVisible()) activeCallback = shownCallback
            return
        }

        // The scan is passed to CallHandler.awaitMain with 30L. State can change in between, so
        // showMainThread validates again.
        CallHandler.awaitMain(30L) {
            showMainThread(network)
        }
    }

    private fun showMainThread(network: AdNetwork?) {
        if (!validateShowCall()) return

        // Reset so that the no-fill check below sees -1 unless an agent actually starts showing.
        activeIndex = -1
        val allNetworks = network == null

        try {
            // Agents are tried in index order, and a null network means any agent qualifies. The
            // first Idle, cached agent whose isAdReady is true is shown, and the return skips the
            // no-fill handling.
            for (id in 0 until status.size) {
                val agent = status[id] ?: continue
                if (allNetworks || agent.network == network) {

                    if (agent.currStatus == AdStatus.Idle && agent.isAdCached) {
                        try {
                            if (agent.isAdReady()) {
                                val timeResponse = agent.lastResponseTime
                                log("Try show. Response seconds: $timeResponse", id)
                                analyticsLog("TryShow", id, timeResponse)
                                activeIndex = id
                                agent.tryShowAd()
                                return
                            } else {
                                // A cached ad that is no longer ready is disposed and put into
                                // error state, and the scan moves on to the next agent.
                                log("Show skipped cause Invalid cache.", id)
                                safeDisposeAd(id)
                                agent.message = "Invalid cache"
                                agent.setErrorState()
                                startHandlerIntervals()

                            }
                        } catch (error: Throwable) {
                            exception(error, id)
                            safeDisposeAd(id)
                            agent.message = "show failed:${error.message}"
                            // setErrorState receives 2 * 60_000 = 120000 for a throwing agent, and
                            // the scan then continues with the next index.
                            agent.setErrorState(2 * 60_000L)
                            startHandlerIntervals()
                            activeIndex = -1
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            exception(e, activeIndex)
            activeIndex = -1
        }

        // Reached when no agent started showing. Analytics record the failure only in the
        // all-networks case, and the callback is cleared after it is notified.
        if (activeIndex < 0) {
            if (allNetworks) {
                log("Show Failed. No Fill")
                analyticsLog("ShowFailed", -1)
            } else {
                log("Show $network Failed. No Fill")
            }
            onShowFailedCallback("No Fill")
            activeCallback = null
        }
    }

    private fun validateShowCall(): Boolean {
        // Checks run in the order empty list, disabled, already visible, so only the first
        // matching reason is reported. A refusal is logged as a warning and also passed to
        // onShowFailedCallback.
        val message: String = when {
            status.isEmpty() -> "Show Failed. Mediation list is empty"
            !enabled -> "Show Failed. Manager is disabled!"
            isVisible() -> "Show Failed. Ad already displayed"
            else -> return true
        }
        warning(message)
        onShowFailedCallback(message)
        return false
    }

    override fun beforeRequest(index: Int) {
        // Any ad still held at this index is disposed before the new request replaces it.
        safeDisposeAd(index)
        log("Request", index)
    }

    /**
     * A null agent adds to skipped. A cached Idle or FirstStart agent counts as ready, and on
     * FirstStart it also fires onAdLoaded. An agent that starts a request, or is already Loading,
     * counts as not ready.
     */
    override fun updateStatus(stack: StackInfo) {
        val agent = status[stack.index]
        if (agent == null) {
            stack.skipped++
            return
        }
        when (agent.currStatus) {
            AdStatus.Idle, AdStatus.FirstStart -> try {
                val isFirstRequest = agent.currStatus == AdStatus.FirstStart
                if (agent.isAdCached) {
                    stack.setReadyCurrent(true)
                    if (isFirstRequest) {
                        agent.onAdLoaded()
                    }
                } else if (agent.tryRequestAd()) {
                    stack.setReadyCurrent(false)
                } else {
                    // A false from tryRequestAd means no request was started, so the agent counts
                    // as skipped.
                    stack.skipped++
                }
            } catch (error: Throwable) {
                exception(error, stack.index)
                // A throwing agent gets an error state of 120000 and keeps the exception message.
                agent.setErrorState(2 * 60_000L)
                agent.message = error.message
                stack.skipped++
            }
            AdStatus.Loading -> stack.setReadyCurrent(false)
            // Error and Timeout agents count as skipped but also mark the stack as waiting.
            AdStatus.Error, AdStatus.Timeout -> {
                stack.skipped++
                stack.isWaiting = true
            }
            else -> stack.skipped++
        }
    }

}
