package com.cleversolutions.internal

import android.content.Context
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.basement.logException
import com.google.gson.Gson

/**
 * The waterfall data: every network entry in [providers] and, for each ad type, the indices of its
 * entries in the order they are tried.
 */
class AdsSettingsData(
    @JvmField var providers: Array<MediationInfoData> = emptyArray(),
    @JvmField var banner: IntArray = IntArray(0),
    @JvmField var interstitial: IntArray = IntArray(0),
    @JvmField var rewarded: IntArray = IntArray(0),
    @JvmField var admob_app_id: String? = null,
    @JvmField var applovin_app_id: String? = null,
    @JvmField var ironsource_app_id: String? = null,
    @JvmField var target_ad_root: String? = null
) {

    /**
     * Takes the app ids that this data lacks from [source]; with [force] every id of the source.
     */
    fun overwrite(source: AdsSettingsData, force: Boolean) {
        if (force || admob_app_id.isNullOrEmpty()) admob_app_id = source.admob_app_id
        if (force || applovin_app_id.isNullOrEmpty()) applovin_app_id = source.applovin_app_id
        if (force || ironsource_app_id.isNullOrEmpty()) ironsource_app_id = source.ironsource_app_id
        if (force || target_ad_root.isNullOrEmpty()) target_ad_root = source.target_ad_root
    }

    /**
     * Adds the cross-promotion network at the end of every ad type, once.
     */
    fun addTargetAdToEnd() {
        val net = AdNetwork.PSVTarget.name
        if (providers.any { it.net == net }) return
        val index = providers.size
        providers += MediationInfoData(net = net, identifier = net)
        banner += index
        interstitial += index
        rewarded += index
    }

    class Builder {
        companion object {
            /**
             * Root of the settings server; the system property `cas.settings.root` points it elsewhere.
             */
            private const val remoteRoot = "https://settings.example/cas/"
            private const val resourceName = "cas_settings"
        }

        /**
         * Every network once, marked demo, for each ad type.
         */
        fun buildDemo(): AdsSettingsData {
            val providers = AdNetwork.values().map {
                MediationInfoData(net = it.name, identifier = it.name, demo = true)
            }.toTypedArray()
            val all = IntArray(providers.size) { it }
            return AdsSettingsData(providers, all, all.copyOf(), all.copyOf())
        }

        /**
         * The app's settings file, the raw resource `cas_settings`; null when there is none or it
         * does not parse.
         */
        fun buildFromResources(context: Context): AdsSettingsData? {
            return try {
                val id = context.resources.getIdentifier(resourceName, "raw", context.packageName)
                if (id == 0) return null
                val json = context.resources.openRawResource(id).use {
                    it.readBytes().toString(Charsets.UTF_8)
                }
                buildFromJson(json)
            } catch (e: Throwable) {
                e.logException(message = "Settings file")
                null
            }
        }

        fun buildFromJson(json: String?): AdsSettingsData? {
            if (json.isNullOrEmpty()) return null
            return try {
                Gson().fromJson(json, AdsSettingsData::class.java)
            } catch (e: Throwable) {
                e.logException(message = "Settings JSON")
                null
            }
        }

        /**
         * Address of the manager's settings on the server; null without a manager id.
         */
        fun buildRemoteUrl(managerID: String): String? {
            if (managerID.isEmpty()) return null
            return System.getProperty("cas.settings.root", remoteRoot) + managerID + ".json"
        }
    }
}
