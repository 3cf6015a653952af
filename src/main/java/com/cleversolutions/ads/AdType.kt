/*
 * The ad formats the mediation manages, plus None for no format.
 */
package com.cleversolutions.ads

enum class AdType {
    Banner,
    Interstitial,
    Rewarded,
    None
}
