package com.cleversolutions.ads

/**
 * Load mode of one network in the waterfall (`load_mode`): above 1, one request per network at a time.
 */
object LoadingNetMode {
    const val Default = 0
    const val Parallel = 1
    const val OneRequest = 2
    const val OneRequestAtTime = 3

    fun toString(mode: Int): String = when (mode) {
        Default -> "Default"
        Parallel -> "Parallel"
        OneRequest -> "OneRequest"
        OneRequestAtTime -> "OneRequestAtTime"
        else -> "Unknown"
    }
}
