package com.cleversolutions.internal

import android.content.Context
import android.content.SharedPreferences

import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.Event
import com.cleversolutions.basement.logException

import java.util.HashSet

class AdsSettingsImpl : AdsSettings {

    companion object {

        const val dataStorage = "CASdatalimitedprefs"

        const val lastInfoPrefs = "lastadsinfoshowmediation"

        const val timeStampRemoteUpdatePrefs = "adsremotelasttime"

        const val unityPlatform = "Unity"

        const val minimumBannerVisibleTime = 5000L

        /**
         * Looked up again on every access. It is null when there is no context or the lookup
         * throws.
         */
        val sharedPreferences: SharedPreferences?
            get() = try {
                CASWeakActivity.instance?.context?.getSharedPreferences(
                    "com.cleversolutions.ads", Context.MODE_PRIVATE
                )
            } catch (e: Throwable) {
                e.logException()
                null
            }

        /**
         * A missing key and unavailable preferences both yield "".
         */
        fun getPrefsString(key: String): String = sharedPreferences?.getString(key, "") ?: ""

    }

    override val optionChangedEvent = Event<AdsSettings.OptionsListener>()
    override val filterChangedEvent = Event<AdsSettings.FilterListener>()

    internal var consentState: Byte = -1 // -1 not set, 2 waiting for consent, 0 false, 1 true

    override val testDeviceIDs = HashSet<String>()
    override var pluginPlatformName: String? = null
    override var pluginPlatformVersion: String? = null
    override var analyticsCollectionEnabled = false

    /**
     * Listeners are notified on every assignment, even when the value is unchanged.
     */
    override var contentRating: ContentRating = ContentRating.None
        set(value) {
            field = value
            filterChangedEvent.forEach {
                it.onRatingFilterChanged(value)
            }
        }
    /**
     * Changes to these two options notify no listeners.
     */
    override var bannerRefreshInterval: Int = 30
    override var loadingMode: LoadingManagerMode = LoadingManagerMode.Optimal
    override var mutedAdSounds: Boolean = false
        set(value) {
            field = value
            Debug.log("Mute ad changed to $value")
            optionChangedEvent.forEach {
                it.onMuteAdSoundsChanged(value)
            }
        }
    override var consent: Boolean
        get() = consentState == 1.toByte()
        set(value) {
            Debug.log("Consent changed to $value")
            consentState = if (value) 1 else 0
            optionChangedEvent.forEach {
                it.onConsentChanged(value)
            }
        }
    override var isWaitConsentToInitialize: Boolean
        get() = consentState == 2.toByte()
        set(value) {
            // Allowed only while consent is unset (-1). Enabling the wait twice, or changing it
            // after consent is given, throws.
            if (consentState >= 0)
                throw IllegalArgumentException("You cannot use the delay after initializing mediation.")
            // false restores "not set" rather than 0, so consent stays undecided.
            consentState = if (value) 2 else -1
        }
    /**
     * Alias of debugMode.
     */
    override var nativeDebug: Boolean
        get() = Debug.isDebugBuild
        set(value) {
            debugMode = value
        }
    override var debugMode: Boolean
        get() = Debug.isDebugBuild
        set(value) {
            // Logged as a warning so the change shows even while debug logging is off.
            Debug.logWarning("Native debug mode changed to $value")
            Debug.isDebugBuild = value
            optionChangedEvent.forEach {
                it.onNativeDebugChanged(value)
            }
        }
    override var isTaggedForChildren: Boolean = false
        set(value) {
            field = value
            filterChangedEvent.forEach {
                it.onTaggedForChildrenChanged(value)
            }
        }

}
