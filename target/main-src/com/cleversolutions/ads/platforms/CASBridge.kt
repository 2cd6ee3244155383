package com.cleversolutions.ads.platforms

import android.annotation.SuppressLint
import android.app.Activity
import android.view.ViewGroup
import androidx.annotation.Keep
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.Event
import com.cleversolutions.basement.logException

@Keep
class CASBridge @SuppressLint("MissingPermission") @Throws(Throwable::class) constructor(
    val activity: Activity,
    appID: String?,
    adTypes: Int,
    pluginName: String?,
    pluginVersion: String?,
    demoMode: Int
) : AdStatusListener {

    /**
     * Settings are applied before CAS.initialize; the let ignores the settings object and keeps
     * only the created manager.
     */
    private val manager: MediationManager = CAS.getSettings().apply {
        pluginPlatformName = pluginName
        pluginPlatformVersion = pluginVersion
        isWaitConsentToInitialize = true
    }.let { CAS.initialize(activity, appID, adTypes, demoMode == 1) }

    private var banner: CASBannerView = CASBannerView(activity, manager).apply {
        setFailedShowOnInvisible(true)
        position = AdPosition.BottomCenter
    }

    private val statusChangeListeners = Event<CASBridgeStatusListener>()

    fun show(type: Int, callback: AdCallback?) {
        // The type is an AdType ordinal. Banners are shown by attaching the view, not by
        // manager.show.
        if (type == AdType.Banner.ordinal) {
            CallHandler.main {
                Debug.log("CASBridge.show banner main thread")
                banner.setListener(callback)
                try {
                    // Android throws if the banner already has a parent. That is logged, and
                    // bringToFront still runs.
                    activity.addContentView(
                        banner,
                        ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    )
                } catch (e: Throwable) {
                    e.logException(message = "CASBridge banner")
                }
                banner.bringToFront()
            }
        } else CASBridgeSettings.getAdType(type, "show")?.let {
            manager.show(it, callback)
        }
    }

    fun hideBanner() {
        CallHandler.main {
            Debug.log("CASBanner.hideBanner main thread")
            try {
                (banner.parent as? ViewGroup)?.removeView(banner)
            } catch (e: Throwable) {
                e.logException(message = "CASBridge banner")
            }
        }
    }

    fun isAdReady(type: Int): Boolean {
        // An unknown type index is logged and reported as not ready.
        return CASBridgeSettings.getAdType(type, "isAdReade")?.let { manager.isAdReady(it) } ?: false
    }

    fun getLastActiveMediation(type: Int): String {
        return CASBridgeSettings.getAdType(type, "getLastActiveMediation")?.let {
            manager.getLastActiveMediation(it)
        } ?: ""
    }

    fun getEnabledAdTypes(): Int {
        return manager.enabledAdTypes
    }

    fun isEnabled(type: Int): Boolean {
        return CASBridgeSettings.getAdType(type, "isEnabled")?.let { manager.isEnabled(it) } ?: false
    }

    fun enableAd(type: Int, enable: Boolean) {
        CASBridgeSettings.getAdType(type, "enableAd")?.let { manager.setEnabled(it, enable) }
    }

    fun getMediationStatus(type: Int): String {
        return CASBridgeSettings.getAdType(type, "getMediationStatus")?.let {
            val infos = manager.getMediationStatus(it)
            // Build JSON manually
            var statuses = "{\"infos\":["
            for ((index, info) in infos.withIndex()) {
                if (index > 0) statuses += ","
                statuses += adStatusHandlerToString(info, type)
            }
            statuses + "]}"
        } ?: ""
    }

    fun getMediationOrder(type: Int): String {
        return CASBridgeSettings.getAdType(type, "getMediationOrder")?.let {
            val infos = manager.getMediationOrder(it)
            // Build JSON manually
            var statuses = "{\"infos\":["
            for ((index, info) in infos.withIndex()) {
                if (index > 0) statuses += ","
                statuses += "{\"name\":\"" + info.identifier + "\"}"
            }
            statuses + "]}"
        } ?: ""
    }

    fun toggleIgnoreModeFor(type: Int, identifier: String) {
        CASBridgeSettings.getAdType(type, "toggleIgnoreModeFor")?.let {
            // Only the first status with a matching identifier is toggled; null entries never
            // match.
            manager.getMediationStatus(it).find { status ->
                status?.identifier == identifier
            }?.run {
                toggleIgnoreMode()
            } ?: Debug.logError("Ad Layer toggle ignore mode skipped. $identifier not found for $it")
        }
    }

    fun addStatusChangedListener(listener: CASBridgeStatusListener) {
        // The bridge subscribes to the manager only for the first listener and unsubscribes after
        // the last is removed.
        if (statusChangeListeners.root == null)
            manager.onStatusChanged.add(this)
        statusChangeListeners.add(listener)
    }

    fun removeStatusChangedListener(listener: CASBridgeStatusListener) {
        statusChangeListeners.remove(listener)
        if (statusChangeListeners.root == null)
            manager.onStatusChanged.remove(this)
    }

    fun setBannerSize(w: Int, h: Int) {
        // Size codes: (0,0) is ignored, (-1,-1) means adaptive, (1,1) smart, (320,50) standard,
        // and anything else the default size.
        if (w == 0 && h == 0) return
        val current = manager.bannerSize
        if (w == -1 && h == -1) {
            // An existing adaptive size is kept rather than recomputed.
            if (!current.isAdaptive)
                manager.bannerSize = AdSize.getAdaptiveBannerInScreen(activity)
            return
        }
        val next = if (w == 1 && h == 1) {
            AdSize.SmartBanner
        } else if (w == 320 && h == 50) {
            AdSize.Standard320x50
        } else AdSize.default
        // Assigned only when the dimensions change.
        if (current.w != next.w || current.h != next.h) {
            manager.bannerSize = next
        }
    }

    fun getBannerHeight(): Int = manager.bannerSize.h

    fun getBannerWidth(): Int = manager.bannerSize.w

    fun getBannerPositionId(): Int {
        return banner.getPosition().ordinal
    }

    fun setBannerPositionId(value: Int) {
        val enums = AdPosition.values()
        // Out-of-range ids are logged and ignored.
        if (value < 0 || value > enums.size - 1) {
            Debug.logError("Banner change position skipped. Position ID $value are not found.")
            return
        }
        banner.setPosition(enums[value])
    }

    fun refreshBannerView(positionID: Int, w: Int, h: Int) {
        if (getBannerPositionId() != positionID) setBannerPositionId(positionID)
        setBannerSize(w, h)
    }

    override fun onAdStatusChanged(status: AdStatusHandler) {
        var node = statusChangeListeners.root
        while (node != null) {
            // next is read before the callback, so a listener removing itself does not break the
            // walk. A throwing listener is logged and the rest are still notified.
            val next = node.next
            try {
                node.value.onAdStatusChanged(adStatusHandlerToString(status, status.adType.ordinal))
            } catch (e: Throwable) {
                e.logException("SafeEvent")
            }
            node = next
        }
    }

    // Build JSON manually
    private fun adStatusHandlerToString(status: AdStatusHandler?, typeId: Int): String {
        // A null status yields only the type and an empty name; otherwise state is the status
        // ordinal and ready is 1 or 0.
        return if (status == null) {
            "{\"type\":$typeId,\"name\":\"\"}"
        } else "{\"type\":" + typeId +
                ",\"name\":\"" + status.identifier +
                "\",\"state\":" + status.getStatus().ordinal +
                ",\"ready\":" + (if (status.isAdCached) 1 else 0) +
                ",\"error\":\"" + status.getError() +
                "\",\"version\":\"" + status.getVersionInfo() + "\"}"
    }
}
