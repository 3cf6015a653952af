/*
 * Holds the mediation's options as mutable properties. Changes to sound, debug and consent reach
 * OptionsListener subscribers, and changes to child tagging and rating reach FilterListener
 * subscribers, through the two Events.
 */
package com.cleversolutions.ads

import com.cleversolutions.basement.Event
import java.util.HashSet

interface AdsSettings {
    var loadingMode: LoadingManagerMode
    var isTaggedForChildren: Boolean
    var mutedAdSounds: Boolean
    var nativeDebug: Boolean
    var bannerRefreshInterval: Int
    var analyticsCollectionEnabled: Boolean
    var contentRating: ContentRating
    val optionChangedEvent: Event<OptionsListener>
    val filterChangedEvent: Event<FilterListener>
    var consent: Boolean
    /**
     * While true, NetworkWrapper.initialize returns without starting, so no network starts until
     * consent is set.
     */
    var isWaitConsentToInitialize: Boolean
    var pluginPlatformName: String?
    var pluginPlatformVersion: String?

    fun getTestDeviceIDs(): HashSet<String>

    interface OptionsListener {
        fun onMuteAdSoundsChanged(muted: Boolean)
        fun onNativeDebugChanged(debug: Boolean)
        fun onConsentChanged(consent: Boolean)
    }

    interface FilterListener {
        fun onTaggedForChildrenChanged(forChildren: Boolean)
        fun onRatingFilterChanged(rating: ContentRating)
    }
}
