package com.cleversolutions.ads.android.mediation

import android.graphics.Bitmap
import com.cleversolutions.ads.targetad.views.TargetView
import java.util.concurrent.Callable

internal class BannerAdLoadedCallable(
    private val view: TargetView,
    private val banner: TargetAdProvider.Banner,
    private val appName: String,
    private val appIcon: Bitmap?,
    private val backgroundImage: Bitmap?
) : Callable<Any> {

    /**
     * The view is filled before the load is reported, so the banner never shows as loaded with
     * empty content.
     */
    override fun call() {
        view.setContent(appName, appIcon, backgroundImage)
        banner.onAdLoaded()
    }
}
