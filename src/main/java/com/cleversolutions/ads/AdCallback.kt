/*
 * Receives one ad's show events: shown or show failed, clicked, completed, closed.
 */
package com.cleversolutions.ads

interface AdCallback {
    fun onShown(ad: AdStatusHandler)
    fun onShowFailed(message: String)
    fun onClicked()
    fun onComplete()
    fun onClosed()
}
