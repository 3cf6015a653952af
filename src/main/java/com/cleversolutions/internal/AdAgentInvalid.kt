/*
 * Occupies a mediation slot with an agent that cannot serve ads. It holds a fixed status and
 * message, returns no view, and throws NotImplementedError on request or show.
 */
package com.cleversolutions.internal

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.mediation.AdAgent

internal class AdAgentInvalid(manager: AdBaseManager, index: Int, status: AdStatus, message: String) : AdAgent() {
    override val versionInfo: String = "Invalid agent"
    override val network: AdNetwork
    override fun requestAd(): String {
        throw NotImplementedError("Invalid agent")
    }

    override fun showAd() {
        throw NotImplementedError("Invalid agent")
    }

    override fun getView(): Any? {
        return null
    }

    init {
        currStatus = status
        this.message = message

        setManager(manager, index)
        manager.status[index] = this
        // AdNetwork.valueOf throws IllegalArgumentException if the net name matches no constant,
        // and by then this agent is already stored in manager.status.
        network = AdNetwork.valueOf(manager.mediationInfos[index].net)
        manager.parent.changeAdStatus(this)
    }
}
