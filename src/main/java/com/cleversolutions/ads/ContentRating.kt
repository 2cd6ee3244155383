package com.cleversolutions.ads

/**
 * Maximum content rating of the ads, from the least to the most mature.
 */
enum class ContentRating {
    None,
    G,
    PG,
    T,
    MA
}
