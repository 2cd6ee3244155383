package com.cleversolutions.ads.platforms

import androidx.annotation.Keep

/**
 * Receives each agent's status as a JSON string (type, name, state, ready, error, version).
 */
@Keep
interface CASBridgeStatusListener {
    fun onAdStatusChanged(status: String)
}
