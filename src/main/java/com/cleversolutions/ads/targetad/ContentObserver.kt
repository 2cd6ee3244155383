package com.cleversolutions.ads.targetad

/**
 * Hears the results of the cache objects it loads; added to a cache by load and removed by
 * AdApp.freeObserver.
 */
interface ContentObserver : TargetAdLogReceiver {
    fun onStateChanged(cache: CacheObject, message: String?)
}
