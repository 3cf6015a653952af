/*
 * Wraps one network of the mediation list. It builds the adapter once, starts it on the
 * CallHandler thread on the first initialize, and records Idle, or InitFailed with the error.
 * Managers that subscribe while it starts get updateStack once the attempt ends, whether it
 * succeeds or fails, and are then dropped.
 */
package com.cleversolutions.ads.mediation

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.logException
import com.cleversolutions.internal.AdBaseManager

/**
 * One ad network of the mediation list: initializes its adapter on first need.
 */
class NetworkWrapper internal constructor(
    val net: String,
    private val infos: List<MediationInfo>,
    private val settings: AdsSettings
) {
    val provider: AdProvider? = try {
        // An unknown net name makes valueOf throw, so the provider is null and initialization
        // later fails with "Adapter of <net> not found".
        AdNetwork.valueOf(net).createProvider()
    } catch (e: Throwable) {
        e.logException(identifier = net)
        null
    }

    var state = AdStatus.Pending
        private set
    var errorMessage: String? = null
        private set

    private val waitingManagers = mutableSetOf<AdBaseManager>()

    internal fun subscribeOnInit(manager: AdBaseManager) {
        waitingManagers.add(manager)
    }

    /**
     * Starts the initialization once, off the main thread. Waits while consent is awaited: the
     * managers ask again when consent is set.
     */
    fun initialize() {
        // Only a Pending wrapper starts; Loading, Idle and InitFailed return, so initialization is
        // attempted once.
        if (state != AdStatus.Pending || settings.isWaitConsentToInitialize) return
        state = AdStatus.Loading
        CallHandler.post { initializeInternal() }
    }

    private fun initializeInternal() {
        try {
            val adapter = provider ?: throw ClassNotFoundException("Adapter of $net not found")
            infos.forEach { adapter.prepareSettings(it, this) }
            adapter.initMain(this)
            state = AdStatus.Idle
        } catch (e: Throwable) {
            errorMessage = e.message ?: e.toString()
            state = AdStatus.InitFailed
        }
        waitingManagers.forEach { it.updateStack() }
        waitingManagers.clear()
    }
}
