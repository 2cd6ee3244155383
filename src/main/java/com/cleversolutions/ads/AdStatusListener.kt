/*
 * Hears each change of an agent's status through the manager's onStatusChanged event.
 */
package com.cleversolutions.ads

interface AdStatusListener {
    fun onAdStatusChanged(status: AdStatusHandler)
}
