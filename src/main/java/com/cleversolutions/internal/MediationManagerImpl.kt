/*
 * Runs ad mediation for banner, interstitial and rewarded ads. On construction it fills data from
 * demo, cached, remote or bundled waterfall settings, and each of those paths ends by posting this
 * object to CallHandler, whose invoke runs createMediation. createMediation turns data.providers
 * into a map of NetworkWrapperImpl keyed by network name and rebuilds the three ad managers from
 * it. It then enables ad types either at once or after the first consent change. Public calls such
 * as show, hideBanner and the flag setters go to the manager for the given AdType, often through
 * CallHandler.self or CallHandler.main, and pause and resume stop or restart the managers' stack
 * handlers.
 */
package com.cleversolutions.internal

import android.Manifest
import android.app.Activity
import androidx.annotation.RequiresPermission
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdEnabledListener
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.Event
import com.cleversolutions.basement.logException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Implements MediationManager and is also a no-argument function, so it can be passed to
 * CallHandler.post as the trigger for createMediation. It listens to AdsSettings options to wait
 * for consent. enabledAdTypesFlags is a bit mask in which refreshAdTypesStatus reads 1 as Banner,
 * 2 as Interstitial and 4 as Rewarded.
 */
class MediationManagerImpl @RequiresPermission(
    allOf = [
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_WIFI_STATE
    ]
) constructor(
    activity: Activity, appID: String,
    private var enabledAdTypesFlags: Int,
    settings: AdsSettingsImpl,
    override val isDemoAdMode: Boolean
) : MediationManager, (() -> Unit), AdsSettings.OptionsListener {

    override val onStatusChanged = Event<AdStatusListener>()

    /**
     * The hidden setter stores the value and then asks all three managers to update their stacks,
     * on the calling thread.
     */
    var forcePrepareAllNetworksMode = false
        @Deprecated("Not recommended", level = DeprecationLevel.HIDDEN)
        set(value) {
            field = value
            callUpdateManagers()
        }

    override var managerID = appID
        private set

    @Suppress("DEPRECATION")
    @Deprecated("This functionality will not be supported soon.")
    override val onAdEnabledEvent = Event<AdEnabledListener>()
    override val onAdLoadEvent = Event<AdLoadCallback>()

    /**
     * Starts from demo data, bundled resources or an empty default, and is replaced whenever
     * cached or remote JSON parses. The new object first takes values from the old one through
     * overwrite(data, false).
     */
    internal var data: AdsSettingsData
        private set
    /**
     * Null until the first createMediation. After that it holds the previous wrappers, so a later
     * rebuild reuses them instead of creating the providers again.
     */
    internal var networks: MutableMap<String, NetworkWrapperImpl>? = null
    /**
     * Empty placeholder managers. createMediation replaces them and passes the old instance to
     * each constructor.
     */
    private var bannerManager = BannerManager()
    private var interstitialManager = InterstitialManager()
    private var rewardedManager = RewardedManager()
    internal var paused = false

    private var settingsField: AdsSettingsImpl = settings

    override val settings: AdsSettings
        get() = settingsField

    /**
     * Settings data is assigned before the IO task is posted, so data is never unset when later
     * code reads it. The network monitor starts first because loadRemoteAction checks
     * CallHandler.isNetworkConnected.
     */
    init {
        // Registers this object in CASWeakActivity.pauseListeners, so pause and resume are
        // automatic by default.
        setManualPauseControl(false)
        val context = activity.applicationContext
        CallHandler.startNetworkMonitor(context)
        // Init local setting data
        data = if (isDemoAdMode) AdsSettingsData.Builder().buildDemo()
        else AdsSettingsData.Builder().buildFromResources(context) ?: AdsSettingsData()
        CallHandler.postIO {
            // Unknown consent state falls back to 0
            if (settingsField.consentState < 0) {
                settingsField.consentState = 0
            }
            if (isDemoAdMode) {
                Debug.log("Apply DEMO ad data for test")
                val testIDs = settings.testDeviceIDs
                // Adding current device as Test Device if ID was parsed
                IntegrationHelper(activity, ContentRating.None).getDeviceAdID()?.let {
                    if (it.isNotEmpty()) {
                        testIDs.add(it)
                        Debug.log("Added current device $it like Test Device for load Test ad.")
                    }
                }
                // Posting this runs invoke, which calls createMediation with the demo data.
                CallHandler.post(0, this)
            } else if (hasTimeOfWaterfallPassed() || !loadFromCache())
                loadRemoteAction(null, false)
        }
    }

    override fun invoke() {
        createMediation()
    }

    /*
     * Operations for all ad types.
     */

    override var bannerSize: AdSize
        get() = bannerManager.size
        set(value) {
            // Only the manager is updated, on the main thread. The getter reads bannerManager.size
            // directly, so a read right after a set may still return the old size.
            CallHandler.main { bannerManager.updateSize(value) }
        }

    override fun hideBanner() {
        CallHandler.self {
            bannerManager.hide()
        }
    }

    /**
     * The network argument is ignored. This overload behaves like show(type, callback).
     */
    override fun show(type: AdType, callback: AdCallback?, network: AdNetwork?) {
        show(type, callback)
    }

    override fun show(type: AdType, callback: AdCallback?) {
        Debug.log("Begin show Ad ${type.name}")
        CallHandler.self {
            val manager = getManager(type)
            // Ad types without a manager report failure through the callback. With a null callback
            // nothing is reported.
            if (manager == null) callback?.onShowFailed("$type manager are not initialized")
            else manager.show(callback)
        }
    }

    override fun show(type: AdType) {
        show(type, null)
    }

    override fun isValidCallback(type: AdType, callback: AdCallback): Boolean {
        val manager = getManager(type)
        // True only when the callback is the one the manager currently treats as active. An
        // unsupported type always gives false.
        return manager != null && callback == manager.activeCallback
    }

    override fun isAdReady(type: AdType) = getManager(type)?.isAdCached() ?: false

    override fun getLastActiveMediation(type: AdType): String {
        // Reads the shared preference whose key is lastInfoPrefs followed by the type name.
        return AdsSettingsImpl.getPrefsString(AdsSettingsImpl.lastInfoPrefs + type.name)
    }

    override var enabledAdTypes: Int
        get() = enabledAdTypesFlags
        set(newValue) {
            // Setting the same mask again does nothing. A change schedules a refresh that enables
            // or disables each manager to match its bit.
            if (enabledAdTypesFlags != newValue) {
                enabledAdTypesFlags = newValue
                CallHandler.self {
                    refreshAdTypesStatus()
                }
            }
        }

    override fun setEnabled(type: AdType, enabled: Boolean) {
        val typeFlag = type.toFlag()
        enabledAdTypes = if (enabled) enabledAdTypes or typeFlag
        else (enabledAdTypes or typeFlag) xor typeFlag

        getManager(type)?.run {
            if (enabled) onEnable() else onDisable()
        }
    }

    override fun isEnabled(type: AdType): Boolean {
        return getManager(type)?.isEnabled() ?: false
    }

    override fun isFullscreenAdVisible(): Boolean {
        // Only interstitial and rewarded count as full-screen. Banner visibility is not checked.
        return interstitialManager.isVisible() || rewardedManager.isVisible()
    }

    override fun getMediationStatus(type: AdType): List<AdStatusHandler?> {
        return getManager(type)?.statusList ?: emptyList()
    }

    override fun getMediationOrder(type: AdType): List<MediationInfo> {
        return getManager(type)?.orderList ?: emptyList()
    }


    /*
     * Operations with banner auto refresh Lifecycle
     */

    override fun setManualPauseControl(isManual: Boolean) {
        // With manual control the manager leaves pauseListeners, so onPause and onResume must be
        // called by the app itself.
        if (isManual) CASWeakActivity.pauseListeners.remove(this)
        else CASWeakActivity.pauseListeners.add(this)
    }

    override fun onPause() {
        Debug.log("Mediation manager paused")
        // The flag changes at once, while stopping the stack handlers is queued through
        // CallHandler.self.
        paused = true
        CallHandler.self {
            bannerManager.stopStackHandler()
            interstitialManager.stopStackHandler()
            rewardedManager.stopStackHandler()
        }
    }

    override fun onResume() {
        Debug.log("Mediation manager resumed")
        paused = false
        // Unlike onPause, the stack update runs directly on the calling thread.
        callUpdateManagers()
    }


    /*
    * Operations with Ad types Flags
    */

    override var enabledAds: Int
        get() = enabledAdTypes
        set(value) {
            enabledAdTypes = value
        }

    override fun disableAdTypes(types: Int) {
        // Same set-then-toggle technique as setEnabled, for several bits at once. For example,
        // mask 7 with types 3 gives 7 xor 3 = 4, so only Rewarded stays.
        enabledAdTypes = (enabledAdTypes or types) xor types
    }

    override fun enableAdTypes(types: Int) {
        enabledAdTypes = enabledAdTypes or types
    }


    /*
     * Important Private Methods
     */

    private fun getManager(type: AdType): AdBaseManager? {
        // Any AdType other than these three has no manager, so callers fall back to null, false or
        // an empty list.
        return when (type) {
            AdType.Banner -> bannerManager
            AdType.Interstitial -> interstitialManager
            AdType.Rewarded -> rewardedManager
            else -> null
        }
    }

    /**
     * Listeners are invoked on the main thread. next is read before each call, so a listener that
     * removes itself does not break the walk. An exception from one listener is logged and the
     * remaining listeners still run.
     */
    internal fun changeAdStatus(status: AdStatusHandler) {
        // Notify listeners on the Main Thread
        if (onStatusChanged.root != null) {
            CallHandler.main {
                var node = onStatusChanged.root
                while (node != null) {
                    val next = node.next
                    try {
                        node.value.onAdStatusChanged(status)
                    } catch (ex: Throwable) {
                        ex.logException("SafeEvent")
                    }
                    node = next
                }
            }
        }
    }

    private fun callUpdateManagers() {
        bannerManager.updateStack()
        interstitialManager.updateStack()
        rewardedManager.updateStack()
    }

    private fun refreshAdTypesStatus() {
        // The flag values must match AdType.toFlag, which setEnabled uses for the same mask.
        callEnableManager(1, AdType.Banner)
        callEnableManager(2, AdType.Interstitial)
        callEnableManager(4, AdType.Rewarded)
    }

    private fun callEnableManager(enableFlag: Int, type: AdType) {
        getManager(type)?.apply {
            val oldEnable = isEnabled()
            // Example: with mask 5 and flag 2, 5 and 2 is 0, so Interstitial is requested
            // disabled.
            setEnabled(type, enabledAdTypes and enableFlag == enableFlag)
            // onAdEnabledEvent fires only when the enabled state actually changed, and !oldEnable
            // is the new state.
            if (onAdEnabledEvent.root != null && oldEnable != isEnabled()) {
                var node = onAdEnabledEvent.root
                while (node != null) {
                    val next = node.next
                    try {
                        node.value.onAdTypeEnabled(type, !oldEnable)
                    } catch (ex: Throwable) {
                        ex.logException("SafeEvent")
                    }
                    node = next
                }
            }
        }
    }

    private fun loadFromCache(): Boolean {
        val jsonString = AdsSettingsImpl.getPrefsString(AdsSettingsImpl.dataStorage)
        // A missing or unparsable cache gives false and leaves data unchanged. On success, data is
        // swapped and createMediation is scheduled before returning true.
        AdsSettingsData.Builder().buildFromJson(jsonString)?.let {
            Debug.log("AdsRemoteSettings loaded from cache")
            it.overwrite(data, false)
            data = it
            CallHandler.post(0, this)
            return true
        }
        return false
    }

    private fun loadRemoteAction(override: String?, activeLocal: Boolean) {
        // While offline the method re-posts itself through postIO with 1000L, so loading keeps
        // polling until a connection exists.
        if (!CallHandler.isNetworkConnected()) {
            CallHandler.postIO(1000L) {
                loadRemoteAction(override, activeLocal)
            }
        } else {
            val dataBuilder = AdsSettingsData.Builder()
            // A retry passes the URL resolved before; the first call builds it from managerID. A
            // null URL means no remote source, so the bundled data is used.
            val uri = override ?: dataBuilder.buildRemoteUrl(managerID)
            if (uri != null) {
                if (!activeLocal) Debug.log("LoadRemote: $uri")
                try {
                    URL(uri).openConnection().apply {
                        var jsonString: String? = null
                        try {
                            jsonString = inputStream.use {
                                it.readBytes().toString(Charsets.UTF_8).trim()
                            }
                        } catch (ex: IOException) {
                            // On a read failure the HTTP status is logged when it is not 200.
                            // jsonString stays null, which sends handleSettingsJson down its
                            // failure path.
                            if (this is HttpURLConnection) {
                                val code = responseCode
                                if (code != HttpURLConnection.HTTP_OK) Debug.logError("load failed with error: $code")
                            }
                            ex.logException("load failed")
                        }
                        handleSettingsJson(jsonString, uri, activeLocal)
                    }
                } catch (ex: Throwable) {
                    ex.logException(message = "Loading remote data")
                    // Errors outside the stream read, such as a bad URL or a failed connection,
                    // also take the failure path, with null JSON.
                    handleSettingsJson(null, uri, activeLocal)
                }
            } else {
                data.addTargetAdToEnd()
                CallHandler.post(0, this)
            }
        }
    }

    private fun handleSettingsJson(json: String?, url: String?, activeLocal: Boolean) {
        if (json.isNullOrEmpty()) Debug.logError("AdsRemoteSettings downloaded empty data")
        else {
            try {
                AdsSettingsData.Builder().buildFromJson(json)?.let {
                    try {
                        // Saves the raw JSON and the current time. hasTimeOfWaterfallPassed uses
                        // that time to decide whether the cache is still fresh. A failed save is
                        // only logged, and the new data is applied anyway.
                        AdsSettingsImpl.sharedPreferences?.edit()
                            ?.putString(AdsSettingsImpl.dataStorage, json)
                            ?.putString(AdsSettingsImpl.timeStampRemoteUpdatePrefs, System.currentTimeMillis().toString())
                            ?.apply()
                    } catch (ex: Throwable) {
                        ex.logException()
                    }
                    it.overwrite(data, false)
                    data = it
                    Debug.log("AdsRemoteSettings loaded new version")
                    CallHandler.post(0, this)
                    // A successful parse returns early, so no further remote retry is scheduled.
                    return
                }
            } catch (ex: Throwable) {
                ex.logException()
            }
        }
        // Only the first attempt falls back. If the cache applies, the method returns without
        // scheduling another download. Otherwise the bundled data gets addTargetAdToEnd and
        // mediation is built from it. Retries with activeLocal true keep the current mediation and
        // only reschedule.
        if (!activeLocal) {
            if (loadFromCache()) return
            Debug.log("Apply ad data from resources")
            data.addTargetAdToEnd()
            CallHandler.post(0, this)
        }
        // Failed loads that were not served from cache queue another attempt through postIO with
        // 300000L, marked activeLocal so a later success replaces the data in place.
        CallHandler.postIO(300000L) {
            loadRemoteAction(url, true)
        }
    }

    private fun createMediation() {
        val newNetworks = mutableMapOf<String, NetworkWrapperImpl>()
        val adNetworks = AdNetwork.values()
        Debug.log("Create mediation with layers: " + data.providers.size)
        for (item in data.providers) {
            if (item == null) {
                Debug.logWarning("Create are empty info")
            } else {
                // A network that appears in several provider entries gets one wrapper. Later
                // entries only add settings to it, and an error there skips just that entry.
                var wrapper = newNetworks[item.net]
                if (wrapper != null) {
                    // Update AdInfo in Wrapper
                    try {
                        wrapper.provider?.prepareSettings(item, wrapper)
                    } catch (ex: Throwable) {
                        // Skip error to next Ad layer
                        Debug.log("Create [" + item.identifier + "] skipped with error: " + ex)
                    }
                } else {
                    // Blocked entries, unknown networks and adapters that throw still get a
                    // wrapper, built with a reason text, so every listed network has an entry in
                    // the map.
                    if (item.isBlocked()) {
                        Debug.log("Create [" + item.identifier + "] in black list Remote Setting")
                        newNetworks[item.net] = NetworkWrapperImpl(
                            item.net,
                            "in black list Remote Setting",
                            this
                        )
                    } else {
                        // Reused wrappers from an earlier build keep their old provider, and
                        // prepareSettings is not called for this first entry.
                        wrapper = networks?.get(item.net)
                        if (wrapper != null) {
                            newNetworks[item.net] = wrapper
                            Debug.log("Create [" + item.identifier + "] already")
                        } else {
                            try {
                                // The match against AdNetwork names ignores case. An unmatched
                                // name and a null createProvider both give the 'Instance is NULL'
                                // wrapper.
                                val adapter = adNetworks.find {
                                    it.name.equals(item.net, ignoreCase = true)
                                }?.createProvider()
                                if (adapter == null) {
                                    Debug.log("Create [" + item.identifier + "] canceled: NULL")
                                    newNetworks[item.net] = NetworkWrapperImpl(
                                        item.net,
                                        "Instance is NULL",
                                        this
                                    )
                                    continue
                                }
                                wrapper = NetworkWrapperImpl(adapter, item.net, this)
                                adapter.prepareSettings(item, wrapper)
                                newNetworks[item.net] = wrapper
                            } catch (ex: Throwable) {
                                // Missing class errors mean the network's SDK is not bundled with
                                // the app. Other errors keep their own message.
                                val error = if (ex is NoClassDefFoundError
                                    || ex is ClassNotFoundException
                                ) "SDK Not Found" else ex.message
                                Debug.log("Create [" + item.identifier + "] canceled: " + error)
                                newNetworks[item.net] = NetworkWrapperImpl(item.net, error, this)
                            }
                        }
                    }
                }
            }
        }

        // The map is replaced only after it is fully built. Wrappers from the old map that are no
        // longer listed are simply dropped from it.
        networks = newNetworks

        bannerManager = BannerManager(
            data.banner, data.providers, this, bannerManager
        )
        interstitialManager = InterstitialManager(
            data.interstitial, data.providers, this, interstitialManager
        )
        rewardedManager = RewardedManager(
            data.rewarded, data.providers, this, rewardedManager
        )

        Debug.log("Initializing permitting status")
        // With consent required, enabling ad types waits until onConsentChanged. Otherwise the
        // managers are enabled from the mask right away.
        if (settings.isWaitConsentToInitialize) {
            settings.optionChangedEvent.add(this)
        } else {
            refreshAdTypesStatus()
        }
    }

    private fun hasTimeOfWaterfallPassed(): Boolean {
        val lastDate = AdsSettingsImpl.getPrefsString(AdsSettingsImpl.timeStampRemoteUpdatePrefs)
        // A missing or unparsable timestamp counts as expired. Otherwise the data expires
        // 3,600,000 ms (one hour) after the stored time.
        if (lastDate.isEmpty()) return true
        return try {
            (lastDate.toLong() + 3_600_000) < System.currentTimeMillis()
        } catch (ignored: Throwable) {
            true
        }
    }

    override fun onConsentChanged(consent: Boolean) {
        // Unsubscribes first, so only the first consent change triggers the refresh, whatever the
        // consent value.
        settings.optionChangedEvent.remove(this)
        CallHandler.self {
            refreshAdTypesStatus()
        }
    }

    /**
     * Sound and debug option changes need no action here.
     */
    override fun onMuteAdSoundsChanged(muted: Boolean) {}
    override fun onNativeDebugChanged(debug: Boolean) {}
}
