/*
 * The content ratings that networks target and apps declare.
 */
package com.cleversolutions.ads

/**
 * Ordered from the mildest content to the most mature.
 */
enum class ContentRating {
    None,
    G,
    PG,
    T,
    MA
}
