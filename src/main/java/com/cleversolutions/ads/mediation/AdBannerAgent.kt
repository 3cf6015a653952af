/*
 * Banner agent: records the size it was loaded at when cached, and hides its ad on the main
 * thread.
 */
package com.cleversolutions.ads.mediation

import androidx.annotation.MainThread
import com.cleversolutions.ads.AdSize
import com.cleversolutions.internal.BannerManager

/**
 * The Agent for banner ads: remembers the size its cached ad was loaded at.
 */
abstract class AdBannerAgent : AdAgent() {

    var loadedSize: AdSize? = null
        private set

    override fun setCached() {
        super.setCached()
        // Null when the agent's manager is not a BannerManager.
        loadedSize = (manager as? BannerManager)?.size
    }

    @MainThread
    abstract fun hideAd()
}
