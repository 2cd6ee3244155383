/*
 * Saves the shown agent's identifier in shared preferences under lastInfoPrefs plus the ad type
 * name, skipping when manager or preferences are null.
 */
package com.cleversolutions.ads.mediation

import com.cleversolutions.internal.AdsSettingsImpl

internal class TryShowAdCallback(private val agent: AdAgent) : () -> Unit {
    override fun invoke() {
        agent.manager?.let { manager ->
            AdsSettingsImpl.sharedPreferences?.let { pref ->
                pref.edit()?.apply {
                    putString(AdsSettingsImpl.lastInfoPrefs + manager.type.name, agent.getIdentifier())
                    apply()
                }
            }
        }
    }
}
