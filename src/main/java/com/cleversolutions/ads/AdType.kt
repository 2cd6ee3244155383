package com.cleversolutions.ads

enum class AdType {
    Banner,
    Interstitial,
    Rewarded,
    Native,
    None;

    /**
     * Bit of the type in the enabled-types flags: Banner 1, Interstitial 2, Rewarded 4.
     */
    fun toFlag(): Int = when (this) {
        Banner -> 1
        Interstitial -> 2
        Rewarded -> 4
        Native -> 8
        None -> 0
    }
}
