package com.cleversolutions.ads.targetad

import com.cleversolutions.ads.MediationInfo
import com.google.gson.Gson
import java.io.IOException

class TargetAdKit(
    var alias: String = "",
    var suffix: String = "",
    var icon: String? = null,
    var title: String? = null,
    var promo: String? = null,
    var video: String? = null,
    var playable: String? = null
) {

    companion object {

        private const val super_hippo_icon = "lh3.googleusercontent.com/nIEqvrt-N-1MMSwtrB7GSni1LaTo9h0Z90lV7ftCJj3NQVS9CJyACvsszKqvg1b-y34=s180"
        const val plug_suffix = "plug"
        const val default_content = "default"
        const val demo_playable_ad = "Playable"
        const val any_alias = "any"

        /**
         * A single shared instance: getAny returns the same object every time, so changes to its
         * var fields are seen by every caller.
         */
        private val any = TargetAdKit(any_alias)

        fun getAny(): TargetAdKit {
            return any
        }

        @Throws(IOException::class)
        fun create(info: MediationInfo): TargetAdKit {
            // Branch order matters. Empty settings and demo mode are checked before the fixed
            // settings values.
            return when {
                info.settings.isEmpty() -> getAny()
                info.isDemo() -> TargetAdKit(
                    alias = "com.KidsGames.SuperHippo2",
                    suffix = "",
                    icon = super_hippo_icon,
                    title = "Demo application"
                )
                info.settings == plug_suffix -> TargetAdKit(
                    alias = "com.KidsGames.SuperHippo2",
                    suffix = plug_suffix,
                    icon = super_hippo_icon,
                    title = "Hippo: Kids Superheroes",
                    promo = default_content,
                    video = default_content
                )
                info.settings == demo_playable_ad -> TargetAdKit(
                    alias = "com.KidsGames.SuperHippo2",
                    suffix = "",
                    icon = super_hippo_icon,
                    title = "Demo playable application",
                    promo = default_content,
                    video = default_content,
                    playable = "demo.example/WebView/"
                )
                else -> {
                    // replace removes every occurrence, including any inside JSON values, not just
                    // a leading prefix.
                    val data = info.settings
                        .replace("banner_", "")
                        .replace("inter_", "")
                        .replace("reward_", "")
                    // Malformed JSON throws Gson's own exception, not TargetAdException.
                    val res = Gson().fromJson(data, TargetAdKit::class.java)
                    // Icon and title are mandatory. Parsed data without them is rejected.
                    if (res.icon.isNullOrEmpty() || res.title.isNullOrEmpty()) throw TargetAdException("Incomplete data")
                    res
                }
            }
        }
    }

    fun isPlayable(): Boolean {
        return !playable.isNullOrEmpty()
    }

    fun isVideo(): Boolean {
        return !video.isNullOrEmpty()
    }

    fun isAny(): Boolean {
        return alias == any_alias
    }

    fun isPlug(): Boolean {
        return suffix == plug_suffix
    }

    /**
     * Codes are single bits: 1 icon, 2 promo, 4 video, 8 playable. Any other value, including
     * combined bits, yields null.
     */
    fun getContent(type: Int): String? {
        return if (type == 1) icon
        else if (type == 2) promo
        else if (type == 4) video
        else if (type == 8) playable
        else null
    }
}
