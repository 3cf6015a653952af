/*
 * A read-only view of one agent's state, cache and network, plus its view and a switch of its
 * ignore mode.
 */
package com.cleversolutions.ads

interface AdStatusHandler {
    val isAdCached: Boolean
    val status: AdStatus
    val error: String
    val loadingMode: String
    val identifier: String
    val adSettings: AdsSettings
    val adType: AdType
    val versionInfo: String
    val network: AdNetwork

    fun getView(): Any?

    fun toggleIgnoreMode()
}
