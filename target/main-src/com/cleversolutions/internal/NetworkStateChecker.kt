package com.cleversolutions.internal

import android.Manifest
import android.net.ConnectivityManager
import androidx.annotation.RequiresPermission
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.logException

internal class NetworkStateChecker(private val manager: ConnectivityManager?) :
    NetworkStateManager {

    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    override fun isConnected(): Boolean {
        // A null manager or no active network gives false. A failed query gives true, so it counts
        // as connected.
        return try {
            val info = manager?.activeNetworkInfo
            info?.isConnectedOrConnecting ?: false
        } catch (e: Throwable) {
            if (Debug.isDebugBuild) e.logException("Failed get current Internet status")
            true
        }
    }
}
