/*
 * The request-frequency modes that AdsSettings.loadingMode selects for every manager.
 */
package com.cleversolutions.ads

/**
 * Ordered from the most frequent requests to the fewest: managers compare modes with < and >.
 */
enum class LoadingManagerMode {
    FastestRequests,
    FastRequests,
    Optimal,
    HighePerformance,
    HighestPerformance
}
