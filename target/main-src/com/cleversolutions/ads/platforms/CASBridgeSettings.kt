package com.cleversolutions.ads.platforms

import androidx.annotation.Keep
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.Debug

@Keep
object CASBridgeSettings {
    /**
     * Bridge callers pass ad types as indices into this array, which match the AdType ordinals.
     */
    private val adTypes = AdType.values()

    fun getAdType(index: Int, method: String): AdType? {
        // An out-of-range index is logged and returns null, and callers then skip the call.
        if (index in adTypes.indices)
            return adTypes[index]
        Debug.logError("CASBridge.$method skipped. Not found AdType by index $index.")
        return null
    }

    @JvmStatic
    var consent: Boolean
        get() = CAS.getSettings().consent
        set(value) {
            CAS.getSettings().consent = value
        }

    @JvmStatic
    var nativeDebug: Boolean
        get() = CAS.getSettings().nativeDebug
        set(value) {
            CAS.getSettings().nativeDebug = value
        }

    @JvmStatic
    var mutedAdSounds: Boolean
        get() = CAS.getSettings().mutedAdSounds
        set(value) {
            CAS.getSettings().mutedAdSounds = value
        }

    @JvmStatic
    var loadingMode: Int
        get() = CAS.getSettings().loadingMode.ordinal
        set(value) {
            // value must be a valid LoadingManagerMode ordinal; any other value throws
            // ArrayIndexOutOfBoundsException.
            CAS.getSettings().loadingMode = LoadingManagerMode.values()[value]
        }

    @JvmStatic
    var taggedForChildren: Boolean
        get() = CAS.getSettings().isTaggedForChildren
        set(value) {
            CAS.getSettings().isTaggedForChildren = value
        }

    @JvmStatic
    var contentRating: Int
        get() = CAS.getSettings().contentRating.ordinal
        set(value) {
            // value must be a valid ContentRating ordinal; any other value throws
            // ArrayIndexOutOfBoundsException.
            CAS.getSettings().contentRating = ContentRating.values()[value]
        }

    @JvmStatic
    var refreshBannerDelay: Int
        get() = CAS.getSettings().bannerRefreshInterval
        set(value) {
            CAS.getSettings().bannerRefreshInterval = value
        }

    @JvmStatic
    var analyticsCollectionEnabled: Boolean
        get() = CAS.getSettings().analyticsCollectionEnabled
        set(value) {
            CAS.getSettings().analyticsCollectionEnabled = value
        }
}
