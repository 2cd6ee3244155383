/*
 * Builds ExampleActivity and waits for it to finish, which only the rewarded ad's close triggers,
 * then checks the printed log for the banner and the reward.
 */
package com.solritor.traumatologist.example

import com.cleversolutions.waitFor
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Runs the example app under Robolectric until its rewarded ad closes.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        waitFor(60_000, "the example") { activity.isFinishing }
        val printed = activity.printed.joinToString("\n")
        // The whole log is the failure message.
        assertTrue(printed, printed.contains("Banner shown by") && printed.contains("Rewarded completed"))
    }
}
