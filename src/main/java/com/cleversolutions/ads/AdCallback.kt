/*
 * Receives the events of one shown ad, from display to close.
 */
package com.cleversolutions.ads

interface AdCallback {
    fun onShown(ad: AdStatusHandler)
    fun onShowFailed(message: String)
    fun onClicked()
    fun onComplete()
    fun onClosed()
}
