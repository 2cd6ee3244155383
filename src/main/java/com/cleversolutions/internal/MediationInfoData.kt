package com.cleversolutions.internal

import com.cleversolutions.ads.MediationInfo
import com.google.gson.Gson
import org.json.JSONObject

/**
 * One waterfall entry as the settings JSON gives it. [settings] holds the network's own JSON.
 */
class MediationInfoData(
    @JvmField var net: String = "",
    @JvmField var identifier: String = "",
    @JvmField var label: String = "",
    @JvmField var lvl: Int = 0,
    /**
     * Negative while the data gives none: the network's default then takes its place.
     */
    @JvmField var load_mode: Int = -1,
    @JvmField var settings: String = "",
    @JvmField var demo: Boolean = false,
    @JvmField var blocked: Boolean = false
) : MediationInfo {

    override fun getIdentifier() = identifier
    override fun getLabel() = label
    override fun getSettings() = settings
    override fun isDemo() = demo
    fun isBlocked() = blocked

    override fun getLoadingModeDefault() = load_mode

    override fun setLoadingModeDefault(mode: Int) {
        if (load_mode < 0) load_mode = mode
    }

    private fun json(): JSONObject? = try {
        if (settings.isEmpty()) null else JSONObject(settings)
    } catch (e: Throwable) {
        null
    }

    override fun getString(key: String, defaultValue: String): String =
        json()?.optString(key, defaultValue) ?: defaultValue

    override fun getInt(key: String, defaultValue: Int): Int = json()?.optInt(key, defaultValue) ?: defaultValue

    override fun getLong(key: String, defaultValue: Long): Long = json()?.optLong(key, defaultValue) ?: defaultValue

    override fun <T> parse(type: Class<T>, defaultValue: T): T = try {
        if (settings.isEmpty()) defaultValue else Gson().fromJson(settings, type) ?: defaultValue
    } catch (e: Throwable) {
        defaultValue
    }

    /**
     * The same entry in another copy of the data, so that a rebuilt waterfall keeps its agents.
     */
    override fun equals(other: Any?): Boolean = other is MediationInfoData && other.net == net
            && other.identifier == identifier && other.settings == settings

    override fun hashCode(): Int = (net.hashCode() * 31 + identifier.hashCode()) * 31 + settings.hashCode()
}
