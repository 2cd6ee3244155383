package com.cleversolutions.basement

interface ApplicationPauseListener {
    fun onPause()
    fun onResume()
}
