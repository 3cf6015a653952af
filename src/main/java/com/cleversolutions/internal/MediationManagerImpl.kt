/*
 * Owns one banner, one interstitial and one rewarded manager, and the NetworkWrappers of the
 * current mediation list. Construction stores the Activity for CASWeakActivity, subscribes to
 * consent changes, and applies the list from resources when there is one; applySettings can
 * replace that list later. A consent change, or leaving pause, makes all three managers update
 * their stacks.
 */
package com.cleversolutions.internal

import android.app.Activity
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.NetworkWrapper
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.Event

/**
 * The start of the mediation: made over the app's Activity, it reads the app's mediation list and
 * enables the banner, interstitial and rewarded managers.
 */
class MediationManagerImpl(activity: Activity, val settings: AdsSettingsImpl = AdsSettingsImpl()) {

    var isDemoAdMode = false
    var forcePrepareAllNetworksMode = false
    val onAdLoadEvent = Event<AdLoadCallback>()
    var networks: Map<String, NetworkWrapper>? = null
        private set

    /**
     * These default managers stay in place until a list is applied, for example when the app has
     * no cas_settings resource.
     */
    internal var bannerManager = BannerManager(this)
        private set
    internal var interstitialManager = InterstitialManager(this)
        private set
    internal var rewardedManager = RewardedManager(this)
        private set

    /** While paused no manager requests; resuming updates their stacks again. */
    var paused = false
        set(value) {
            // Setting false always updates the stacks, even when the mediation was not paused;
            // setting true updates nothing.
            field = value
            if (!value) updateStacks()
        }

    init {
        CASWeakActivity.instance = CASWeakActivity(activity)
        // Networks waiting for consent are asked again once it is set
        settings.optionChangedEvent.add(object : AdsSettings.OptionsListener {
            override fun onMuteAdSoundsChanged(muted: Boolean) {}
            override fun onNativeDebugChanged(debug: Boolean) {}
            override fun onConsentChanged(consent: Boolean) = updateStacks()
        })
        // A missing or unreadable resource leaves the default managers in place and networks null.
        AdsSettingsData.Builder().buildFromResources(activity)?.let { applySettings(it) }
    }

    /**
     * Builds the managers of a mediation list from the current ones, which hand over their agents.
     */
    internal fun applySettings(data: AdsSettingsData) {
        // One wrapper per distinct net, holding all of its entries: AdMob, UnityAds, AdMob gives
        // two wrappers, the AdMob one with two entries. The new wrappers all start in Pending.
        networks = data.providers.groupBy { it.net }.mapValues { NetworkWrapper(it.key, it.value, settings) }
        bannerManager = BannerManager(data.banner, data.providers, this, bannerManager)
        interstitialManager = InterstitialManager(data.interstitial, data.providers, this, interstitialManager)
        rewardedManager = RewardedManager(data.rewarded, data.providers, this, rewardedManager)
        bannerManager.onEnable()
        interstitialManager.onEnable()
        rewardedManager.onEnable()
    }

    private fun updateStacks() {
        bannerManager.updateStack()
        interstitialManager.updateStack()
        rewardedManager.updateStack()
    }

    fun isFullscreenAdVisible(): Boolean = interstitialManager.isVisible() || rewardedManager.isVisible()

    fun changeAdStatus(agent: AdAgent) {
        if (Debug.isDebugBuild)
            // MediationRulesTest reads agent histories from these lines, matching the identifier
            // in brackets and the status name after it.
            Debug.log("${agent.adType.name}\t[${agent.identifier}] ${agent.statusName} ${agent.error}")
    }
}
