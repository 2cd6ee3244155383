package com.cleversolutions.ads.targetad

/**
 * Receives the log lines of one ad request; the adapters print them only with debug logging on.
 */
interface TargetAdLogReceiver {
    fun ownLog(message: String)
}
