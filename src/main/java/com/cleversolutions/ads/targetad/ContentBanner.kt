/*
 * Fills a banner from a cached ad app. requestAgain picks an AdApp through
 * TargetAdManager.findCache, registers itself as observer and loads the app's icon cache (type 1);
 * onStateChanged then loads the promo image (type 2) and hands the title, icon and image to the
 * adapter. When a step fails the object reschedules itself, and invoke retries with the same kit
 * or, for the "any" alias, a fresh one. firstSelect remembers the first app tried, so a retry that
 * lands on it again ends in no fill instead of looping.
 */
package com.cleversolutions.ads.targetad

import android.graphics.Bitmap
import android.text.Html

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.mediation.TargetAdProvider
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.logException

internal class ContentBanner(private val adapter: TargetAdProvider.Banner, private val model: String)
    : ContentObserver, () -> Unit {

    /**
     * The app currently feeding this banner; it is replaced on each successful findCache and holds
     * the observer registration.
     */
    var cachedApp: AdApp? = null
    private var firstSelect: AdApp? = null
    private var findAnyValid: Boolean = false

    override fun invoke() {
        ownLog("Banner content request next. Is Any $findAnyValid")
        // Retries use a new any-kit when the last request came from the "any" alias, otherwise the
        // kit of the current app; with no kit the request ends in no fill.
        if (findAnyValid) requestAgain(TargetAdKit.getAny())
        else {
            cachedApp?.kit?.let {
                requestAgain(it)
                return
            }
            cachedApp?.freeObserver(this)
            adapter.onAdFailedToLoad(TargetAdManager.CODE_NO_FILL, "")
        }
    }

    fun request(kit: TargetAdKit) {
        // Reset so the cycle check in requestAgain starts over for a new request.
        firstSelect = null
        requestAgain(kit)
    }

    private fun requestAgain(kit: TargetAdKit) {
        findAnyValid = kit.alias == TargetAdKit.any_alias
        val (app, error) = TargetAdManager.findCache(kit, AdType.Banner, 3, adapter)
        val old = cachedApp
        if (app != null) cachedApp = app
        else {
            adapter.onAdFailedToLoad(TargetAdManager.CODE_NO_FILL, error)
            return
        }
        // A plug kit has no images to load, so the banner is delivered with its decoded title
        // only.
        if (kit.suffix == TargetAdKit.plug_suffix) {
            adapter.onAdLoaded(Html.fromHtml(kit.title).toString(), null, null)
            return
        }

        // Switching apps releases the old one and lets the manager drop caches that nothing
        // observes any more.
        if (old != null && app != old) {
            old.freeObserver(this)
            TargetAdManager.contentData?.removeNotUsedCache()
        }
        // Coming back to the first app chosen in this request means the candidates have cycled, so
        // it fails instead of loading again.
        if (app != firstSelect) {
            if (firstSelect == null)
                firstSelect = app
            try {
                app.load(1, this)
            } catch (e: Throwable) {
                app.freeObserver(1, this)
                e.logException(TargetAdManager.logTag)
                adapter.onAdFailedToLoad(TargetAdManager.CODE_NO_FILL, error)
            }
        } else adapter.onAdFailedToLoad(TargetAdManager.CODE_NO_FILL, error)
    }

    private fun requestNextFrame() {
        // Schedules invoke through CallHandler instead of retrying inside the current callback.
        CallHandler.post(0, this)
    }

    fun onClickAd() {
        cachedApp?.let {
            TargetAdManager.analyticsLog(model, "Banner", "Click", it.identifier)
        } ?: adapter.warning("Click received but cache app is NULL.")
    }

    fun onFirstShown() {
        cachedApp?.let {
            TargetAdManager.analyticsLog(model, "Banner", "Shown", it.identifier)
        } ?: adapter.warning("First Show received but cache app is NULL.")
    }

    fun onShownDone() {
        val app = cachedApp
        if (app != null) {
            // Hits are counted only for apps picked by their own kit, not through the "any" alias.
            if (!findAnyValid) app.hitsBanner++
            val manager = TargetAdManager.contentData
            if (manager != null) {
                app.freeObserver(this)
                manager.removeNotUsedCache()
                manager.saveOnDisk()
                return
            }
        }
        adapter.warning("Show Done received but cache app is NULL.")
    }

    override fun onStateChanged(cache: CacheObject, message: String?) {
        val app = cachedApp
        if (app == null) {
            adapter.warning("Cache state change received but cache app is NULL.")
            return
        }
        val title = app.kit?.title
        if (title == null) {
            adapter.warning("Cache state change received but cache app Title is NULL.")
            return
        }
        // Load failures stop the chain: network errors and expired caches release the app and
        // report their own codes.
        when (cache.code) {
            CacheObject.NETWORK_ERROR -> {
                app.freeObserver(this)
                adapter.onAdFailedToLoad(TargetAdManager.CODE_NETWORK_ERROR, cache.typeName + " " + message)
                return
            }
            CacheObject.NOT_LOADED -> {
                app.freeObserver(this)
                adapter.onAdFailedToLoad(TargetAdManager.CODE_EXPIRED, cache.typeName + " " + message)
                return
            }
        }
        when (cache.type) {
            1 -> {
                // The promo image is loaded only after the icon is ready; a failed icon triggers a
                // retry.
                if (cache.isReady()) app.load(2, this)
                else {
                    ownLog("Banner Icon load failed: " + app.alias + " " + message)
                    requestNextFrame()
                }
            }
            2 -> {
                val iconCache = app.select(1)
                if (iconCache.isReady()) {
                    val icon = iconCache.getContent(adapter)
                    if (icon !is Bitmap) {
                        ownLog("Banner Icon load failed at path: " + iconCache.getPathOrNull())
                        requestNextFrame()
                        return
                    }
                    // A missing promo image is tolerated, and the banner is still shown with the
                    // icon and a null image.
                    val image = if (cache.isReady())
                        cache.getContent(adapter) as? Bitmap
                    else {
                        ownLog("Banner Promo loaded code: ${cache.code} alias ${cachedApp?.alias} $message")
                        null
                    }
                    if (image == null) {
                        ownLog("Banner Promo load failed at path: " + cache.getPathOrNull())
                    }
                    try {
                        // Html.fromHtml removes markup and decodes entities, so "A &amp; B"
                        // becomes "A & B".
                        adapter.onAdLoaded(Html.fromHtml(title).toString(), icon, image)
                    } catch (e: Throwable) {
                        e.logException(TargetAdManager.logTag)
                        requestNextFrame()
                    }
                } else {
                    ownLog("Banner Icon cache not found or not Ready for: " + app.alias)
                    requestNextFrame()
                }
            }
        }
    }

    override fun ownLog(message: String) {
        adapter.ownLog(message)
    }

    fun dispose() {
        cachedApp?.freeObserver(this)
    }

}
