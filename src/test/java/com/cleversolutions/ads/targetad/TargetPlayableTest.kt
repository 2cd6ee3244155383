/*
 * Follows a playable ad from page creation to display. An app asked for its playable before any
 * activity exists ends its load with a message, then loads once an activity is set. Next, the test
 * drives a manager's playable WebView through its client by hand, with a failing image. The page
 * must still make the ad ready and appear as the root child of PlayableAdActivity.
 */
package com.cleversolutions.ads.targetad

import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import com.cleversolutions.RecordingCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.targetad.views.PlayableAdActivity
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.initializeWith
import com.cleversolutions.newActivity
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
        // Before any activity no page can be made; the load ends and a later one is taken
        val early = AdApp(TargetAdKit("early.app", playable = "early.example/page.html")).select(8)
        // Records every state message, so the test sees when a load has ended.
        val observer = object : ContentObserver {
            val messages = mutableListOf<String?>()
            override fun ownLog(message: String) {}
            override fun onStateChanged(cache: CacheObject, message: String?) { messages += message }
        }
        early.load(observer)
        // With no activity the load still ends, reporting a message instead of a page.
        waitFor(what = "no activity") { observer.messages.isNotEmpty() }
        CASWeakActivity.set(newActivity())
        early.load(observer)
        // The same app loads its page once an activity is set.
        waitFor(what = "early page") { early.getContent(observer) != null }

        val manager = initializeWith(AdType.Interstitial.toFlag(), "PSVTarget",
            settings = contentKit("icon", "playable").toString())
        var page: WebView? = null
        waitFor(what = "page") {
            // The first mediation entry doubles as the log receiver that getContent needs.
            val agent = manager.getMediationStatus(AdType.Interstitial).getOrNull(0) as? TargetAdLogReceiver
            // The page is looked up in the first stored app, so the test polls until that app and
            // its content exist.
            page = agent?.let { TargetAdManager.contentData?.data?.firstOrNull()?.find(8)?.getContent(it) } as? WebView
            page != null
        }
        // Robolectric's WebView runs no page: its client hears that the page started and finished
        val view = page!!
        assertTrue(view.url!!.endsWith("/page.html"))
        // An image of the page fails to load; the page itself stands
        val image = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(view.url + "/image.png")
            // false marks the request as a sub-resource, not the page itself.
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription() = "Connect"
        }
        // The client's callbacks run in a real page's order: started, the image error, finished.
        shadowOf(view).webViewClient.run {
            onPageStarted(view, view.url, null)
            onReceivedError(view, image, error)
            onPageFinished(view, view.url)
        }
        // Once the page has finished, the ad becomes ready despite the image error.
        waitFor(what = "load") { manager.isAdReady(AdType.Interstitial) }
        val callback = RecordingCallback()
        manager.show(AdType.Interstitial, callback)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        waitFor(what = "activity") { app.peekNextStartedActivity() != null }
        val intent = app.nextStartedActivity
        assertEquals(PlayableAdActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(PlayableAdActivity::class.java, intent).setup().get()
        // The very WebView loaded earlier is reused, not rebuilt, as the activity's first child.
        assertSame(view, activity.requireViewById<RelativeLayout>(R.id.RootLayout).getChildAt(0))
        waitFor(what = "shown") { callback.events.contains("shown") }
    }
}
