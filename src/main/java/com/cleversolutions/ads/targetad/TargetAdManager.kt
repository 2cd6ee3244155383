/*
 * Holds global settings for house "target" ads and connects ad kits to cached app content.
 * initialize loads the content data, prepareCache picks or adds an app for a kit, and findCache
 * chooses an app by alias, wildcard alias or plug suffix. contentData is shared state that must be
 * non-null before prepareCache or findCache can succeed. Analytics events and store referrers are
 * both suppressed when isDemoAdMode is set.
 */
package com.cleversolutions.ads.targetad

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.logException
import java.io.File

object TargetAdManager {

    const val CODE_INTERNAL_ERROR = 0
    const val CODE_OK = 1
    const val CODE_NETWORK_ERROR = 2
    const val CODE_NO_FILL = 3
    const val CODE_EXPIRED = 4
    const val CODE_EARLY_REQUEST = 5

    const val logTag = "TargetAds"

    const val installedMessage = "Already installed"

    const val analyticEvent = "PSVTargetAd"

    /**
     * Read by prepareCache and findCache; while null, the first throws and the second returns the
     * "Initialization was not called" pair.
     */
    internal var contentData: ContentManager? = null

    const val defaultInterstitialDelayCloseSeconds = 5
    const val defaultRewardedDelayCloseSeconds = 60
    const val defaultRewardedPlayableDelayCloseSeconds = 15

    /**
     * Gates every message sent through log().
     */
    var debugLogEnabled = false
    var delayInterstitialCloseSeconds = defaultInterstitialDelayCloseSeconds
    var delayRewardedCloseSeconds = defaultRewardedDelayCloseSeconds
    var delayRewardedPlayableCloseSeconds = defaultRewardedPlayableDelayCloseSeconds

    var isDemoAdMode = false

    fun initialize(complete: () -> Unit) {
        ContentManager.loadData()
        complete()
    }

    @Throws(TargetAdException::class)
    internal fun prepareCache(kit: TargetAdKit, type: AdType) {
        // An empty alias or the wildcard alias names no single app, so nothing is cached for them.
        if (kit.alias.isNotEmpty() && kit.alias != TargetAdKit.any_alias) {
            val manager = contentData ?: throw TargetAdException("Initialization was not called")
            // Falls back to the first value returned by addApp; if that is also null, the kit is
            // silently ignored.
            val app = manager.selectApp(kit) ?: manager.addApp(kit).first
            if (app != null) {
                app.kit = kit
                when (type) {
                    AdType.Interstitial -> {
                        // Only negative counters change: -1 becomes 0, while 3 stays 3.
                        if (app.hitsInter < 0)
                            app.hitsInter = 0
                    }
                    AdType.Rewarded -> {
                        if (app.hitsReward < 0)
                            app.hitsReward = 0
                    }
                    AdType.Banner -> {
                        if (app.hitsBanner < 0)
                            app.hitsBanner = 0
                    }
                    else -> {
                    }
                }
            }
        }
    }

    internal fun findCache(kit: TargetAdKit, type: AdType, content: Int,
                    logger: TargetAdLogReceiver): Pair<AdApp?, String> {
        // Branch order matters: an empty alias is rejected first, and the plug-suffix branch
        // builds a fresh AdApp without needing contentData.
        return when {
            kit.alias.isEmpty() -> Pair(null, "Empty alias")
            kit.alias == TargetAdKit.any_alias -> {
                logger.ownLog("Find next valid app")
                contentData?.getNextReadyApp(type, content, logger)
            }
            kit.suffix == TargetAdKit.plug_suffix -> {
                logger.ownLog("Find plug app ${kit.alias}")
                Pair(AdApp(kit), "")
            }
            else -> {
                logger.ownLog("Find valid cache app ${kit.alias}")
                contentData?.find(type, content, kit, logger)
            }
        } ?: Pair(null, "Initialization was not called")
    }

    internal fun analyticsLog(modelName: String, type: String, state: String, content: String? = null) {
        // Nothing is logged in demo mode or when analytics collection is off in the CAS settings.
        if (isDemoAdMode || !CAS.getSettings().analyticsCollectionEnabled) return
        val map = mutableMapOf("model" to modelName, "ad" to type, "state" to state)
        if (!content.isNullOrEmpty()) map["content"] = content
        CASAnalytics.log(analyticEvent, map)
    }

    /**
     * For example, model "X", Rewarded and suffix "s" give "psv_X_R_s"; types not listed use "U".
     */
    internal fun getUTMMedium(model: String, type: AdType, suffix: String): String {
        return when (type) {
            AdType.Interstitial -> "psv_${model}_I_$suffix"
            AdType.Rewarded -> "psv_${model}_R_$suffix"
            AdType.Banner -> "psv_${model}_B_$suffix"
            AdType.Native -> "psv_${model}_N_$suffix"
            else -> "psv_${model}_U_$suffix"
        }
    }

    internal fun log(message: String) {
        if (debugLogEnabled)
            Log.d(logTag, message)
    }

    /**
     * Returns null when no activity context is available.
     */
    internal fun getTemporaryCachePath(): File? {
        val context = CASWeakActivity.instance?.context
        return context?.cacheDir
    }

    fun codeToString(code: Int): String {
        return when (code) {
            CODE_INTERNAL_ERROR -> "Internal error"
            CODE_OK -> "OK"
            CODE_NETWORK_ERROR -> "Network error"
            CODE_NO_FILL -> "No Fill"
            CODE_EXPIRED -> "The Ad expired. Please load another ad"
            // An early request reads as "Fail", and unknown codes fall back to "No Fill".
            CODE_EARLY_REQUEST -> "Fail"
            else -> "No Fill"
        }
    }

    internal fun openMarket(alias: String, utmMedium: String?) {
        val context = CASWeakActivity.instance?.context ?: return
        val packageName = CASWeakActivity.instance?.context?.packageName
        // The alias becomes the store id, and the referrer is percent-encoded so it stays a single
        // query value; alias "a.b", medium "m" and package "p" give
        // "a.b&referrer=utm_source%3DPSVTargetAd%26utm_medium%3Dm%26utm_campaign%3Dp".
        val uri = StringBuilder(alias)
        if (!isDemoAdMode) {
            uri.append("&referrer=utm_source%3D")
            uri.append(analyticEvent)
            if (!utmMedium.isNullOrEmpty()) {
                uri.append("%26utm_medium%3D")
                uri.append(utmMedium)
            }
            if (!packageName.isNullOrEmpty()) {
                uri.append("%26utm_campaign%3D")
                uri.append(packageName)
            }
        }
        val id = uri.toString()
        try {
            try {
                val intent = Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$id"))
                // The context may not be an Activity, and Android needs FLAG_ACTIVITY_NEW_TASK to
                // start an activity from such a context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent, null)
            } catch (e: ActivityNotFoundException) {
                // No store app handles market links, open the web store instead
                val intent = Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$id"))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent, null)
            }
        }catch (ex: Throwable) {
            ex.logException()
        }
    }

}
