package com.cleversolutions.ads.targetad

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.cleversolutions.basement.logException

/**
 * Answers one navigation of the playable page in view: "intent:" and store links open their
 * apps, links in the page's own scheme stay with the page, other schemes go to the app that takes
 * them.
 */
internal class URLLoadingResponder(private val view: WebView, private val url: String) {

    private val uri: Uri = Uri.parse(url)

    /** Returns true when the link is an "intent:" or store link and an activity was started. */
    fun handleWithIntent(): Boolean {
        val intent = if (url.startsWith("intent:")) {
            try {
                Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            } catch (e: Throwable) {
                e.logException(TargetAdManager.logTag, "Parse intent: $url")
                return false
            }
        } else if (uri.scheme == "market" ||
            (uri.host == "play.google.com" && uri.path?.startsWith("/store") == true)) {
            Intent(Intent.ACTION_VIEW, uri)
        } else return false
        return start(intent)
    }

    /** True when the link has the scheme of the page itself (https when the page has none). */
    fun canResponseDefinedScheme(): Boolean {
        val ownScheme = Uri.parse(view.url.orEmpty()).scheme ?: "https"
        return ownScheme.equals(uri.scheme, ignoreCase = true)
    }

    /** Opens the link in the app that takes its scheme; false when there is none. */
    fun handleWithThirdPartyApp(): Boolean {
        return start(Intent(Intent.ACTION_VIEW, uri))
    }

    private fun start(intent: Intent): Boolean {
        return try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            view.context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }
}
