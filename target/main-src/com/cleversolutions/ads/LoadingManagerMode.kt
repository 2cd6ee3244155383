package com.cleversolutions.ads

/**
 * Ordered from the fastest requests to the highest performance; compared around [Optimal].
 */
enum class LoadingManagerMode {
    FastestRequests,
    FastRequests,
    Optimal,
    HighePerformance,
    HighestPerformance
}
