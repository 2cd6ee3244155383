/*
 * Checks that the interstitial activity finishes right after launch when no content has been
 * handed to it.
 */
package com.cleversolutions.ads.targetad

import com.cleversolutions.ads.targetad.views.InterstitialAdActivity
import com.cleversolutions.ads.targetad.views.InterstitialBaseActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InterstitialAdActivityTest {

    @Test
    fun activityWithoutContentHandlerFinishes() {
        // The content is shared static state, so it is cleared here to leave the activity none.
        InterstitialBaseActivity.content = null
        val activity = Robolectric.buildActivity(InterstitialAdActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
    }
}
