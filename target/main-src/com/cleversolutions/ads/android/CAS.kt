package com.cleversolutions.ads.android

import android.Manifest
import android.app.Activity
import androidx.annotation.RequiresPermission
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.internal.AdsSettingsImpl
import com.cleversolutions.internal.MediationManagerImpl

object CAS {
    private val settings = AdsSettingsImpl()

    /**
     * The last manager made by [initialize]; banner views without a manager of their own use it.
     */
    @JvmStatic
    var manager: MediationManager? = null
        private set

    @JvmStatic
    fun getSettings(): AdsSettings = settings

    /**
     * @param managerID the id of the app's settings on the server; null or empty uses the local settings only.
     * @param adTypeFlags enabled types, [com.cleversolutions.ads.AdType.toFlag] bits.
     * @param demoMode test ads of every network instead of the app's waterfall.
     */
    @JvmStatic
    @RequiresPermission(
        allOf = [Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE]
    )
    fun initialize(activity: Activity, managerID: String?, adTypeFlags: Int, demoMode: Boolean): MediationManager {
        CASWeakActivity.set(activity)
        return MediationManagerImpl(activity, managerID.orEmpty(), adTypeFlags, settings, demoMode).also {
            manager = it
        }
    }
}
