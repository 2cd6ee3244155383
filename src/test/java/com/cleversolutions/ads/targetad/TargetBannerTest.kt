/*
 * Shows a promoted app through the "PSVTarget" network in a banner, with its icon and promo served
 * by the local content host. It checks the title and icon drawn, then follows a click to the store
 * and the daily hit count.
 */
package com.cleversolutions.ads.targetad

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import com.cleversolutions.RecordingCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.targetad.views.TargetView
import com.cleversolutions.initializeWith
import com.cleversolutions.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TargetBannerTest {

    @Test
    fun bannerShowsAppAndClickOpensStore() {
        val manager = initializeWith(AdType.Banner.toFlag(), "PSVTarget", settings = contentKit("icon", "promo").toString())
        val app = RuntimeEnvironment.getApplication()
        // The banner is built from the application context, not an activity, and only then placed
        // in one.
        val banner = CASBannerView(app, manager)
        val callback = RecordingCallback()
        banner.setListener(callback)
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(banner)
        waitFor(what = "banner shown") { callback.events.contains("shown") }
        val view = callback.shownAd!!.view as TargetView
        assertEquals(banner, view.parent)
        // The title comes from the kit's "Promoted App".
        assertEquals("Promoted App", view.requireViewById<TextView>(R.id.AppNameView).text.toString())
        // 8 is the width of the 8x8 PNG the content host serves as the icon.
        assertEquals(8, (view.requireViewById<ImageView>(R.id.AppIconView).drawable as BitmapDrawable).bitmap.width)

        view.performClick()
        // The store link names the kit's alias as the package and carries further query parameters
        // after "&".
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.startsWith("market://details?id=com.example.promoted&"))
        waitFor(what = "click") { callback.events.contains("clicked") }
        // The shown banner counts its hit of the day once its refresh countdown runs out
        waitFor(what = "refresh countdown", stepMillis = 500) { TargetAdManager.contentData!!.data[0].hitsBanner == 1 }
    }
}
