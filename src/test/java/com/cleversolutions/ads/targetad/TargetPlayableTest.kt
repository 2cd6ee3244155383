package com.cleversolutions.ads.targetad

import android.webkit.WebView
import android.widget.RelativeLayout
import com.cleversolutions.RecordingCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.targetad.views.PlayableAdActivity
import com.cleversolutions.initializeWith
import com.cleversolutions.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TargetPlayableTest {

    @Test
    fun playableOpensItsPage() {
        val manager = initializeWith(AdType.Interstitial.toFlag(), "PSVTarget",
            settings = contentKit("icon", "playable").toString())
        var page: WebView? = null
        waitFor(what = "page") {
            val agent = manager.getMediationStatus(AdType.Interstitial).getOrNull(0) as? TargetAdLogReceiver
            page = agent?.let { TargetAdManager.contentData?.data?.firstOrNull()?.find(8)?.getContent(it) } as? WebView
            page != null
        }
        // Robolectric's WebView runs no page: its client hears that the page started and finished
        val view = page!!
        assertTrue(view.url!!.endsWith("/page.html"))
        shadowOf(view).webViewClient.run {
            onPageStarted(view, view.url, null)
            onPageFinished(view, view.url)
        }
        waitFor(what = "load") { manager.isAdReady(AdType.Interstitial) }
        val callback = RecordingCallback()
        manager.show(AdType.Interstitial, callback)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        waitFor(what = "activity") { app.peekNextStartedActivity() != null }
        val intent = app.nextStartedActivity
        assertEquals(PlayableAdActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(PlayableAdActivity::class.java, intent).setup().get()
        assertSame(view, activity.requireViewById<RelativeLayout>(R.id.RootLayout).getChildAt(0))
        waitFor(what = "shown") { callback.events.contains("shown") }
    }
}
