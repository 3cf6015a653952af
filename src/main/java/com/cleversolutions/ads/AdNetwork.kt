/*
 * Lists the mediation's networks with the content rating each targets, and builds a network's
 * adapter by reflection.
 */
package com.cleversolutions.ads

import com.cleversolutions.ads.mediation.AdProvider

/**
 * Constant names are the `net` names of the mediation list.
 */
enum class AdNetwork(private val rating: ContentRating) {
    AdMob(ContentRating.PG),
    UnityAds(ContentRating.PG),
    Kidoz(ContentRating.G);

    /**
     * Loads the network's adapter, or null when the adapter is not on the class path.
     */
    fun createProvider(): AdProvider? {
        return try {
            // Needs a no-argument constructor; only a missing class gives null, and other
            // reflection or cast failures are thrown to the caller.
            Class.forName("com.cleversolutions.ads.adapters.${name}Adapter")
                .getDeclaredConstructor().newInstance() as AdProvider
        } catch (e: ClassNotFoundException) {
            null
        }
    }

    fun getContentRating(): ContentRating = rating
}
