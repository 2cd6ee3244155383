/*
 * Shows a promoted interstitial with icon, promo and video from the local host; the show starts
 * InterstitialAdActivity, which the test builds from the recorded intent. It checks the muted
 * sound button and that back does nothing during the countdown. It also checks that the install
 * button reports a click, closes the ad and opens the store.
 */
package com.cleversolutions.ads.targetad

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import com.cleversolutions.RecordingCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.targetad.views.InterstitialAdActivity
import com.cleversolutions.initializeWith
import com.cleversolutions.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TargetInterstitialTest {

    @Test
    fun interstitialWaitsForCountdownAndClickOpensStore() {
        val manager = initializeWith(AdType.Interstitial.toFlag(), "PSVTarget",
            settings = contentKit("icon", "promo", "video").toString())
        waitFor(what = "load") { manager.isAdReady(AdType.Interstitial) }
        // Set after the load but before the show; with sounds muted, the mute button below is
        // expected to show btn_mute_off.
        CAS.getSettings().mutedAdSounds = true
        val callback = RecordingCallback()
        manager.show(AdType.Interstitial, callback)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Robolectric records the started activity instead of running it, so the test waits for
        // the intent and builds the activity itself.
        waitFor(what = "activity") { app.peekNextStartedActivity() != null }
        val intent = app.nextStartedActivity
        assertEquals(InterstitialAdActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(InterstitialAdActivity::class.java, intent).setup().get()
        // The icon loads after setup, so the test polls for its 8-pixel-wide bitmap.
        waitFor(what = "icon") {
            (activity.requireViewById<ImageView>(R.id.AppIconView).drawable as? BitmapDrawable)?.bitmap?.width == 8
        }
        // Only shown is recorded before any user action.
        assertEquals(listOf("shown"), callback.events)
        val mute = activity.requireViewById<ImageButton>(R.id.MuteBtn)
        assertEquals(R.drawable.btn_mute_off, shadowOf(mute.drawable).createdFromResId)

        // Back is ignored until the countdown ends: the video plays on
        activity.onBackPressed()
        // The countdown has ended once the close button reads "X".
        waitFor(what = "countdown end") { activity.requireViewById<Button>(R.id.CloseBtn).text == "X" }
        assertEquals(View.VISIBLE, mute.visibility)
        assertFalse(activity.isFinishing)
        activity.requireViewById<ImageView>(R.id.InstallBtn).performClick()
        waitFor(what = "close") { callback.events.contains("closed") }
        assertEquals(listOf("shown", "clicked", "closed"), callback.events)
        // Tapping install both closes the ad and finishes the activity.
        assertTrue(activity.isFinishing)
        assertTrue(app.nextStartedActivity.dataString!!.startsWith("market://details?id=com.example.promoted&"))
    }
}
