package com.cleversolutions.ads

@Deprecated("This functionality will not be supported soon.")
interface AdEnabledListener {
    fun onAdTypeEnabled(type: AdType, enabled: Boolean)
}
