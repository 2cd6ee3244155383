/*
 * Shows a promoted rewarded ad and checks how it ends. Closing after the countdown reports
 * completion and moves to the end screen, and a second close after that closes the ad.
 */
package com.cleversolutions.ads.targetad

import android.widget.Button
import com.cleversolutions.RecordingCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.targetad.views.InterstitialAdActivity
import com.cleversolutions.initializeWith
import com.cleversolutions.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TargetRewardedTest {

    @Test
    fun rewardedCompletesWhenClosedAfterCountdown() {
        val manager = initializeWith(AdType.Rewarded.toFlag(), "PSVTarget",
            settings = contentKit("icon", "promo", "video").toString())
        waitFor(what = "load") { manager.isAdReady(AdType.Rewarded) }
        val callback = RecordingCallback()
        manager.show(AdType.Rewarded, callback)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        waitFor(what = "activity") { app.peekNextStartedActivity() != null }
        // The activity is built from the intent the show started, as Robolectric does not run it.
        val activity = Robolectric.buildActivity(InterstitialAdActivity::class.java, app.nextStartedActivity).setup().get()
        // A lambda, so each call reads the button's current text.
        val closeText = { activity.requireViewById<Button>(R.id.CloseBtn).text }
        // The video plays no frame here: the rewarded countdown (60 s) runs out, then closing
        // ends the video with the reward and shows the end screen for one more second.
        waitFor(what = "countdown end", stepMillis = 500) { closeText() == "X" }
        // This first back ends the video and brings the reward.
        activity.onBackPressed()
        waitFor(what = "complete") { callback.events.contains("complete") }
        waitFor(what = "end screen countdown") { closeText() == "X" }
        // The second back, after the end screen, closes the ad.
        activity.onBackPressed()
        waitFor(what = "close") { callback.events.contains("closed") }
        // No click was made, so only shown, complete and closed are recorded.
        assertEquals(listOf("shown", "complete", "closed"), callback.events)
    }
}
