package com.cleversolutions.basement

import android.util.Log

/**
 * Hands the SDK's analytics events on. No analytics service is linked, so each event is written
 * to the log.
 */
object CASAnalytics {
    fun log(event: String, params: Map<String, String>) {
        Log.i("CASAnalytics", "$event $params")
    }
}
