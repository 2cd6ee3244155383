package com.cleversolutions.ads

import com.cleversolutions.basement.Event

/**
 * Settings of the mediation, shared by every manager and handed to the networks through the
 * option and filter events.
 */
interface AdsSettings {
    val optionChangedEvent: Event<OptionsListener>
    val filterChangedEvent: Event<FilterListener>
    val testDeviceIDs: MutableSet<String>
    var pluginPlatformName: String?
    var pluginPlatformVersion: String?
    var analyticsCollectionEnabled: Boolean
    var contentRating: ContentRating
    /**
     * Seconds a refreshable banner is shown before the next one loads.
     */
    var bannerRefreshInterval: Int
    var loadingMode: LoadingManagerMode
    var mutedAdSounds: Boolean
    var consent: Boolean
    var isWaitConsentToInitialize: Boolean
    var nativeDebug: Boolean
    var debugMode: Boolean
    var isTaggedForChildren: Boolean

    interface OptionsListener {
        fun onConsentChanged(consent: Boolean)
        fun onMuteAdSoundsChanged(muted: Boolean)
        fun onNativeDebugChanged(debug: Boolean)
    }

    interface FilterListener {
        fun onRatingFilterChanged(rating: ContentRating)
        fun onTaggedForChildrenChanged(children: Boolean)
    }
}
