/*
 * Keeps a connectivity flag current from ConnectivityManager callbacks. The constructor seeds the
 * flag from the active network, then registers this object for networks matching a default
 * NetworkRequest. After that, onAvailable and onLost maintain a set of live networks, and the flag
 * is true while that set is not empty.
 */
package com.cleversolutions.internal

import android.Manifest
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import androidx.annotation.RequiresApi
import androidx.annotation.RequiresPermission
import com.cleversolutions.basement.logException

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
internal class NetworkStateListener @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
constructor(manager: ConnectivityManager, handler: Handler) :
    ConnectivityManager.NetworkCallback(), NetworkStateManager {

    private val activeNetworks = LinkedHashSet<Network>()
    private var isConnected: Boolean

    override fun isConnected(): Boolean = isConnected

    init {
        // The property gets a value first; the local val below shadows it and holds the queried
        // state, with a failed read counted as connected.
        isConnected = true
        val isConnected = try {
            val info = manager.activeNetworkInfo
            info?.isConnectedOrConnecting ?: false
        } catch (e: Throwable) {
            e.logException("Failed get current Internet status")
            true
        }
        setConnected(isConnected)
        val request = NetworkRequest.Builder().build()
        // The Handler overload exists from API 26, so there callbacks arrive on the given handler;
        // on lower versions the handler is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.registerNetworkCallback(request, this, handler)
        } else {
            manager.registerNetworkCallback(request, this)
        }
    }

    fun setConnected(connected: Boolean) {
        isConnected = connected
    }

    /**
     * Stays connected while another tracked network remains: with A and B available, losing A
     * keeps true, and losing B then sets false.
     */
    override fun onLost(network: Network) {
        super.onLost(network)
        activeNetworks.remove(network)
        setConnected(activeNetworks.isNotEmpty())
    }

    /**
     * The set ignores a repeated onAvailable for the same network, so a single onLost removes it.
     */
    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        activeNetworks.add(network)
        setConnected(true)
    }
}
