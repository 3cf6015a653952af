package com.cleversolutions.internal

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.basement.CallHandler
import java.util.concurrent.Callable

internal open class InterstitialManager(
    type: AdType,
    settings: IntArray,
    all_providers: Array<MediationInfoData>,
    parent: MediationManagerImpl,
    source: AdBaseManager?
) : AdBaseManager(type, settings, all_providers, parent, source) {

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
     * An active index of -1 means no ad from this manager is on screen.
     */
    override fun isVisible(): Boolean {
        return getActiveIndex() > -1
    }

    override fun onClosed(handler: AdAgent?) {
        super.onClosed(handler)
        if (handler != null) {
            analyticsLog("Closed", handler.getIndex())
        }
    }

    override fun onFailedToLoad(handler: AdAgent) {
        super.onFailedToLoad(handler)
        // The index is cleared only if the failed agent is the one marked active. A failure from
        // any other agent leaves the visible state untouched.
        if (getActiveIndex() == handler.getIndex()) {
            setActiveIndex(-1)
        }
    }

    override fun onShown(handler: AdAgent) {
        super.onShown(handler)
        analyticsLog("Shown", handler.getIndex())
    }

    override fun show(callback: AdCallback?, network: AdNetwork?) {
        setActiveCallback(callback)
        if (!validateShowCall()) return

        // The checks run again on the main thread because the state can change between this call
        // and the posted call.
        CallHandler.awaitMain(30L, Callable {
            showMainThread(network)
        })
    }

    private fun showMainThread(network: AdNetwork?) {
        if (!validateShowCall()) return

        // The index is reset before the scan, so a value still -1 afterwards means nothing was
        // shown.
        setActiveIndex(-1)
        val allNetworks = network == null

        try {
            // Agents are tried in list order, and the first Idle agent with a ready cached ad
            // wins. The return leaves its index marked active.
            for (id in 0 until getStatus().size) {
                val agent = getStatus()[id] ?: continue
                if (allNetworks || agent.getNetwork() == network) {

                    if (agent.getCurrStatus() == AdStatus.Idle && agent.isAdCached()) {
                        try {
                            if (agent.isAdReady()) {
                                val timeResponse = agent.getLastResponseTime()
                                log("Try show. Response seconds: $timeResponse", id)
                                analyticsLog("TryShow", id, timeResponse)
                                setActiveIndex(id)
                                agent.tryShowAd()
                                return
                            } else {
                                log("Show skipped cause Invalid cache.", id)
                                // A stale cache is disposed and the agent put in error, then the
                                // scan continues with the next agent.
                                safeDisposeAd(id)
                                agent.setMessage("Invalid cache")
                                agent.setErrorState()
                                startHandlerIntervals()

                            }
                        } catch (error: Throwable) {
                            exception(error, id)
                            safeDisposeAd(id)
                            agent.setMessage("show failed:${error.message}")
                            // A throwing agent is held in error for 2 * 60 000 = 120 000.
                            agent.setErrorState(2 * 60_000L)
                            startHandlerIntervals()
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            exception(e, getActiveIndex())
            setActiveIndex(-1)
        }

        if (getActiveIndex() < 0) {
            // The ShowFailed analytics event is sent only for the any-network case.
            if (allNetworks) {
                log("Show Failed. No Fill")
                analyticsLog("ShowFailed", -1)
            } else {
                log("Show $network Failed. No Fill")
            }
            onShowFailedCallback("No Fill")
            // The callback is dropped so a later show starts without it.
            setActiveCallback(null)
        }
    }

    private fun validateShowCall(): Boolean {
        // The first failing check decides the message: an empty list, then disabled, then already
        // visible.
        val message: String = when {
            getStatus().isEmpty() -> "Show Failed. Mediation list is empty"
            !getEnabled() -> "Show Failed. Manager is disabled!"
            isVisible() -> "Show Failed. Ad already displayed"
            else -> return true
        }
        warning(message)
        onShowFailedCallback(message)
        return false
    }

    override fun beforeRequest(index: Int) {
        // Any previous ad at this index is disposed before a new request is made.
        safeDisposeAd(index)
        log("Request", index)
    }

    override fun updateStatus(stack: StackInfo) {
        val agent = getStatus()[stack.getIndex()]
        if (agent == null) {
            // The counter is a byte, so 127 + 1 wraps to -128.
            stack.setSkipped((stack.getSkipped() + 1).toByte())
            return
        }
        when (agent.getCurrStatus()) {
            AdStatus.Idle, AdStatus.FirstStart -> try {
                val isFirstRequest = agent.getCurrStatus() == AdStatus.FirstStart
                if (agent.isAdCached()) {
                    stack.setReadyCurrent(true)
                    // `onAdLoaded` fires only when a cached ad is found on an agent's first start,
                    // not on later Idle passes.
                    if (isFirstRequest) {
                        agent.onAdLoaded()
                    }
                } else if (agent.tryRequestAd()) {
                    stack.setReadyCurrent(false)
                } else {
                    stack.setSkipped((stack.getSkipped() + 1).toByte())
                }
            } catch (error: Throwable) {
                exception(error, stack.getIndex())
                agent.setErrorState(2 * 60_000L)
                agent.setMessage(error.message)
                stack.setSkipped((stack.getSkipped() + 1).toByte())
            }
            AdStatus.Loading -> stack.setReadyCurrent(false)
            // Error and Timeout count as skipped and also mark the stack as waiting.
            AdStatus.Error, AdStatus.Timeout -> {
                stack.setSkipped((stack.getSkipped() + 1).toByte())
                stack.setWaiting(true)
            }
            else -> stack.setSkipped((stack.getSkipped() + 1).toByte())
        }
    }

}
