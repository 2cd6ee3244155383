/*
 * Keeps a playable ad cached as a live WebView that has already loaded the ad's URL, rather than
 * as a file on disk, and reports the outcome through the CacheObject's onLoadResult. load starts a
 * page load on the main thread, and the WebViewClient callbacks below decide the result.
 * onPageStarted arms the loadingSuccess flag, a main-frame error clears it and reports a failure
 * through callError, and onPageFinished reports READY only if the flag survived and no SSL error
 * was seen. The loading flag spans load to onPageFinished and blocks overlapping loads, while
 * getContent hands the same WebView to a viewer that also receives click and crash events.
 */
package com.cleversolutions.ads.targetad

import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.logException

import java.io.File

internal class CachePlayableHandler : WebViewClient(), CacheHandler {

    /**
     * Set by getContent when the requester is a ContentInterstitial; it receives click and close
     * events from the page.
     */
    var viewListener: ContentInterstitial? = null
    private var view: WebView? = null
    private var target: CacheObject? = null
    /**
     * True from load until onPageFinished, or until no Activity was found; callError only reports
     * while it is set.
     */
    private var loading: Boolean = false
    /**
     * Armed by onPageStarted and cleared by callError, so a page that errored and then finished is
     * not reported as READY.
     */
    private var loadingSuccess: Boolean = false
    private var userStopped: Boolean = false
    private var sslError: Boolean = false

    /**
     * No file backs this cache; the content is the WebView itself.
     */
    override fun getPathOrNull(target: CacheObject): File? = null

    override fun delete(target: CacheObject) {
        // clearCache runs on the calling thread, but destroy is posted to the main thread; view is
        // cleared at once so the next load builds a fresh WebView.
        view?.let {
            it.clearCache(true)
            CallHandler.main {
                it.destroy()
            }
        }
        view = null
    }

    override fun load(target: CacheObject, logger: TargetAdLogReceiver) {
        // Check if cache are still loading.
        if (loading) {
            logger.ownLog("Playable cache are still wait previous call load")
            return
        }
        // Playable cache requires API 21.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            target.code = CacheObject.INVALID
            logger.ownLog("Playable cache are not supported for API version. Min API 21")
            target.onLoadResult(CacheObject.INVALID, " Min API 21", null)
            return
        }

        val url = target.app?.kit?.playable
        if (url.isNullOrEmpty()) {
            target.onLoadResult(CacheObject.INVALID, "Playable cache load canceled because URL is empty", null)
            return
        }
        val httpURL = if (url.startsWith("http")) url else "https://$url"
        loading = true
        this.target = target

        CallHandler.main {
            val preView = view
            if (preView != null) {
                // The existing view may still be attached to an earlier ad container, so it is
                // detached before reloading and can then be added elsewhere.
                try {
                    (preView.parent as? ViewGroup)?.removeView(preView)
                } catch (e: Throwable) {
                    e.logException(TargetAdManager.logTag, "Playable cache remove view")
                }
                preView.loadUrl(httpURL)
                logger.ownLog("Playable cache begin reload: $httpURL")
            } else {
                val activity = CASWeakActivity.instance
                if (activity != null) {
                    view = WebView(activity.context).apply {
                        // This handler becomes the client, so the callbacks below drive the load
                        // result.
                        this.webViewClient = this@CachePlayableHandler
                        settings.javaScriptEnabled = true
                        settings.displayZoomControls = false
                        overScrollMode = WebView.OVER_SCROLL_NEVER
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            WebView.setWebContentsDebuggingEnabled(Debug.isDebugBuild)
                        loadUrl(httpURL)
                    }
                    logger.ownLog("Playable cache create new View and begin load: $httpURL")
                } else {
                    // Without an Activity no WebView can be built, so the loading flag is released
                    // and the target is reported as NOT_LOADED.
                    loading = false
                    this.target?.onLoadResult(CacheObject.NOT_LOADED, "CASWeakActivity empty", null)
                }
            }
        }
    }

    /**
     * Returns an error suffix when the cache cannot be used, or null when it can; a READY target
     * whose WebView has since been deleted is downgraded to NOT_LOADED so it gets loaded again.
     */
    override fun validate(target: CacheObject): String? {
        val url = target.app!!.kit!!.playable
        when {
            url.isNullOrEmpty() -> {
                target.code = CacheObject.INVALID
                TargetAdManager.log("Playable cache are invalid with empty URL")
                return " Playable URL is empty"
            }
            Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP -> {
                target.code = CacheObject.INVALID
                TargetAdManager.log("Playable cache are not supported for API version min API 21")
                return " Min API 21"
            }
            target.code == CacheObject.INVALID -> return " Playable Invalid"
            target.isReady() && view == null -> target.code = CacheObject.NOT_LOADED
        }
        return null
    }

    override fun getContent(target: CacheObject, logger: TargetAdLogReceiver): Any? {
        viewListener = logger as? ContentInterstitial
        return view
    }

    /**
     * Once the target falls back to NOT_LOADED the shown view is gone, so its listener is dropped.
     */
    override fun onLoadResult(target: CacheObject, data: ByteArray?) {
        if (target.code == CacheObject.NOT_LOADED)
            viewListener = null
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        Debug.logError(TargetAdManager.logTag,
                "WebClient onReceivedSslError. Error url: " + error.url + " Error type: " + error.primaryError)
        // The page may still finish after cancel; this flag makes onPageFinished report INVALID
        // instead of READY.
        sslError = true
        handler.cancel()
    }

    @Suppress("OverridingDeprecatedMember")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        // From API 23 the request-based overload below reports the same errors, so this one acts
        // only on older versions and no error is reported twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && view.url != "about:blank") {
            callError(errorCode, description)
        }
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only main-frame failures count; a failed subresource does not fail the playable.
            if (error != null && request?.isForMainFrame == true && view?.url != "about:blank") {
                callError(error.errorCode, error.description.toString())
            }
        }
    }

    /**
     * Maps a WebView error to a cache result: ERROR_FILE_NOT_FOUND marks the cache INVALID, and
     * every other code is a NETWORK_ERROR.
     */
    private fun callError(code: Int, message: String) {
        if (loading) {
            loadingSuccess = false // Call only if any page not load.
            when (code) {
                WebViewClient.ERROR_FILE_NOT_FOUND -> {
                    target?.onLoadResult(CacheObject.INVALID, "Not Found", null)
                }
                WebViewClient.ERROR_CONNECT -> {
                    target?.onLoadResult(CacheObject.NETWORK_ERROR, "Connect", null)
                }
                else ->
                    target?.onLoadResult(CacheObject.NETWORK_ERROR, "Error $message code : $code", null)
            }
        }
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request.isForMainFrame && view.url != "about:blank") {
            // The HTTP status goes in as the code, so a 404 matches no WebViewClient constant and
            // ends up as NETWORK_ERROR with "Error  code : 404".
            callError(errorResponse.statusCode, "")
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        // about:blank loads are ignored by the callbacks, so blanking the view does not change the
        // cache state.
        if (view.url == "about:blank") return
        if (loadingSuccess && loading) {
            when {
                sslError -> {
                    Debug.logError(TargetAdManager.logTag,
                            "WebClient onReceivedError for url: " + url
                                    + " Error Code: -1202"
                                    + " Error: " + "ssl error")
                    target?.onLoadResult(CacheObject.INVALID, "ssl error", null)
                }
                userStopped ->
                    Debug.logError(TargetAdManager.logTag,
                        "WebClient onReceivedError for url: " + url
                        + " Error Code: 999"
                        + " Error: " + "Operation cancelled.")
                else -> target?.onLoadResult(CacheObject.READY, null, null)
            }
        }
        // Cleared whether or not a result was reported, which allows the next load call.
        loading = false
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        if (view?.url == "about:blank") return
        // Each new main page resets the flags for this attempt.
        loadingSuccess = true
        userStopped = false
        sslError = false
    }

    /**
     * Links opened by the playable go to URLLoadingResponder: first as an Intent, then as a known
     * scheme, where a URL containing "Clicked" counts as an ad click, then through a third-party
     * app. Returning true keeps the WebView from navigating itself, and returning false lets it
     * load the URL.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (url == "about:blank") return super.shouldOverrideUrlLoading(view, url)
        val current = this.view
        return if (url.isNullOrEmpty() || current == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) false
        else {
            val responder = URLLoadingResponder(current, url)
            var isHandled = responder.handleWithIntent()
            if (!isHandled) {
                if (responder.canResponseDefinedScheme()) {
                    if (url.contains("Clicked"))
                        viewListener?.onClickedView()
                    isHandled = true
                } else isHandled = responder.handleWithThirdPartyApp()
            }
            isHandled
        }
    }

    @Suppress("NewApi", "SelectorLabel")
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // Returning true after a renderer crash tells the system the app handled it, which keeps
        // the process alive; the viewer is closed because this WebView can no longer be used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail?.didCrash() == true
                && view?.url != "about:blank") {
            viewListener?.onClosedView()
            return true
        }
        return super.onRenderProcessGone(view, detail)
    }

}
