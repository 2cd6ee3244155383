package com.cleversolutions.basement

/**
 * A posted task that can still be cancelled.
 */
interface CallJob {
    val isActive: Boolean
    fun cancel()
}
