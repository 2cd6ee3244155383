/*
 * Drives the example through one flow. A banner is placed in the layout at creation, and the
 * interstitial shows as soon as it loads. Its close switches to the rewarded ad, and the rewarded
 * close finishes the activity. Every callback line is printed and kept for the test.
 */
package com.solritor.traumatologist.example

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView

/**
 * The app's part: starts the mediation in demo mode with a banner in its layout, then shows an
 * interstitial and a rewarded ad, printing every callback.
 */
class ExampleActivity : Activity() {
    lateinit var manager: MediationManager
    /**
     * Kept so that a test can read everything the example printed.
     */
    val printed = mutableListOf<String>()
    /**
     * The type waiting to be shown; a load of any other type is only printed.
     */
    private var next = AdType.Interstitial

    private fun print(line: String) {
        println("Example: $line")
        printed += line
    }

    private inner class Printer(val type: AdType) : AdCallback {
        override fun onShown(ad: AdStatusHandler) = print("$type shown by ${ad.network}")
        override fun onShowFailed(message: String) = print("$type show failed: $message")
        override fun onClicked() = print("$type clicked")
        override fun onComplete() = print("$type completed")
        override fun onClosed() {
            print("$type closed")
            if (type == AdType.Interstitial) {
                next = AdType.Rewarded
                // If the rewarded ad is not ready yet, onAdLoaded shows it later, because next now
                // matches Rewarded.
                if (manager.isAdReady(AdType.Rewarded)) showNext()
            } else if (type == AdType.Rewarded) finish()
        }
    }

    /**
     * runOnUiThread makes show run on the UI thread, whatever thread delivered the callback.
     */
    private fun showNext() = runOnUiThread { manager.show(next, Printer(next)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        manager = CAS.initialize(this, null, 1 or 2 or 4, true)
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) {
                print("$type loaded")
                if (type == next) showNext()
            }

            override fun onAdFailedToLoad(type: AdType, error: String?) = print("$type failed to load: $error")
        })
        val banner = CASBannerView(this, manager)
        banner.setListener(Printer(AdType.Banner))
        setContentView(FrameLayout(this).apply { addView(banner) })
    }
}
