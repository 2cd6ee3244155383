package com.cleversolutions.basement

import android.util.Log

/**
 * Debug output is gated by isDebugBuild, while warnings, errors and caught exceptions are always
 * logged.
 */
internal object Debug {

    private val tag = "CAS"
    var isPrintStackTrace = false
    var isDebugBuild = false

    fun log(tag: String, message: String) {
        if (isDebugBuild) {
            // Error() is only created to attach the current stack trace to the log entry. Nothing
            // is thrown.
            if (isPrintStackTrace) Log.d(tag, message, Error())
            else Log.d(tag, message)
        }
    }

    fun log(message: String) = log(tag, message)

    fun logWarning(tag: String, message: String) {
        if (isPrintStackTrace) Log.w(tag, message, Error())
        else Log.w(tag, message)
    }

    fun logWarning(message: String) = logWarning(tag, message)

    fun logError(tag: String, message: String) {
        if (isPrintStackTrace) Log.e(tag, message, Error())
        else Log.e(tag, message)
    }

    fun logError(message: String) = logError(tag, message)

    /**
     * Logs regardless of both flags. A null tag falls back to "CAS".
     */
    fun logException(tag: String?, message: String, tr: Throwable) {
        Log.e(
            tag ?: Debug.tag,
            "Catched $message",
            tr
        )
    }

}
