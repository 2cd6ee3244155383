/*
 * Tracks one ad network provider's initialization and passes the result to the ad managers waiting
 * on it. initialize moves the state from Pending to Loading and hands this wrapper to the
 * provider's initMain. The provider reports back through onInitialized or onInitializeDelayed; if
 * it doesn't, a 5000 ms timer marks the attempt as Timeout. Each outcome runs callManagersOnInit.
 * App IDs are read from and written to the parent manager's data.
 */
package com.cleversolutions.internal

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdProvider
import com.cleversolutions.ads.mediation.NetworkWrapper
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.logException

class NetworkWrapperImpl(
    val provider: AdProvider?,
    val net: String,
    override val manager: MediationManagerImpl,
    var state: AdStatus = AdStatus.Pending,
    var errorMessage: String? = null
) : NetworkWrapper {

    // Managers awaiting the init call
    private var callOnInit: MutableSet<AdBaseManager>? = null
    // Wrapper without provider, already failed to initialize
    constructor(net: String, message: String?, manager: MediationManagerImpl)
            : this(null, net, manager, AdStatus.InitFailed, message)

    override val settings: AdsSettings
        get() = manager.settings

    /**
     * The set is created on first use, so subscribing the same manager twice still leads to a
     * single call.
     */
    fun subscribeOnInit(manager: AdBaseManager) {
        callOnInit?.add(manager) ?: run {
            callOnInit = mutableSetOf(manager)
        }
    }

    @Throws(Exception::class)
    fun initAgent(type: AdType, info: MediationInfo): AdAgent? {
        // Returns null when there is no provider; any type other than these three throws.
        return when (type) {
            AdType.Banner -> provider?.initBanner(info)
            AdType.Interstitial -> provider?.initInterstitial(info)
            AdType.Rewarded -> provider?.initRewarded(info)
            else -> throw Exception("Not supported type " + type.name)
        }
    }

    /**
     * Only these four networks have a stored ID; any other network gives null.
     */
    override fun findAppIDForNetwork(network: AdNetwork): String? {
        return when (network) {
            AdNetwork.AdMob -> manager.data.admob_app_id
            AdNetwork.AppLovin -> manager.data.applovin_app_id
            AdNetwork.IronSource -> manager.data.ironsource_app_id
            AdNetwork.PSVTarget -> manager.data.target_ad_root
            else -> null
        }
    }

    /**
     * Networks without a matching field are ignored.
     */
    override fun setAppIdForNetwork(network: AdNetwork, networkID: String) {
        when (network) {
            AdNetwork.AdMob -> manager.data.admob_app_id = networkID
            AdNetwork.AppLovin -> manager.data.applovin_app_id = networkID
            AdNetwork.IronSource -> manager.data.ironsource_app_id = networkID
            AdNetwork.PSVTarget -> manager.data.target_ad_root = networkID
            else -> {}
        }
    }

    override fun log(message: String) {
        Debug.log("Internal\t" + logPrefix + message)
    }

    override fun warning(message: String) {
        Debug.logWarning("Internal\t" + logPrefix + " " + message)
    }

    override fun onInitialized(success: Boolean, message: String) {
        // The result is handled on the CallHandler thread, so state changes and manager calls
        // don't run on the provider's callback thread.
        CallHandler.self {
            onInitializedInternalThread(success, message)
        }
    }

    private fun onInitializedInternalThread(success: Boolean, message: String) {
        val logText = "Initialization\t${logPrefix}"
        if (success) {
            state = AdStatus.Idle
            errorMessage = null
            Debug.log("$logText successed $message")
            // Subscribers are cleared only on success, so after a failure they stay registered.
            callManagersOnInit()
            callOnInit = null
        } else {
            state = AdStatus.InitFailed
            errorMessage = message
            Debug.logError("${logText}failed: $message")
            callManagersOnInit()
        }
    }

    override fun onInitializeDelayed() {
        onInitializeDelayed(500)
    }

    /**
     * The delayed path always reports success with an empty message.
     */
    override fun onInitializeDelayed(delay: Long) {
        CallHandler.post(delay) {
            onInitializedInternalThread(true, "")
        }
    }

    private fun callManagersOnInit() {
        callOnInit?.forEach {
            // The network is removed from the manager's requesting collection before the manager
            // is invoked, so the manager sees it as finished.
            it.requesting.remove(net)
            it()
        }
    }

    fun initialize() {
        // Only a Pending wrapper starts, so each wrapper tries to initialize once.
        if (state != AdStatus.Pending) return
        state = AdStatus.Loading
        val logText = "Try init\t${logPrefix}"
        Debug.log(logText)
        try {
            provider?.initMain(this)
            // If the provider already reported during initMain, the state is no longer Loading and
            // no timeout is scheduled.
            if (state == AdStatus.Loading) {
                // The timeout acts only if the state is still Loading after five seconds; a later
                // onInitialized can still replace Timeout.
                CallHandler.post(5000L) {
                    // Cancel init by timeOut
                    if (state == AdStatus.Loading) {
                        state = AdStatus.Timeout
                        errorMessage = "canceled by time out"
                        Debug.logError("Initialization\t${logPrefix}${errorMessage}")
                        callManagersOnInit()
                    }
                }
            }
        } catch (e: Throwable) {
            // Any Throwable from initMain counts as a failed initialization.
            e.logException(message = logText)
            state = AdStatus.InitFailed
            errorMessage = e.message
            callManagersOnInit()
        }
    }

    /**
     * For example, net "x" gives "[x] "; a wrapper with no provider gives an empty prefix.
     */
    val logPrefix: String
        get() {
            return if (provider == null) {
                ""
            } else {
                "[$net] "
            }
        }

}
