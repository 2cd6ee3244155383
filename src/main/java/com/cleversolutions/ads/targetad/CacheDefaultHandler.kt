/*
 * Maps each cache object to a file in a temporary cache folder, downloads its content with a
 * background loader, and checks whether the file is usable. load applies a series of guards (path,
 * network, running loader, a 20 second throttle) before it builds a URL from the app's kit or a
 * default location and posts a ContentCacheLoadable to the IO handler. The loader field is shared
 * state: load sets it, isLoading and validate read it, and onLoadResult clears it, so validate
 * skips file checks while a download runs. Failures are reported through target.onLoadResult with
 * a result code.
 */
package com.cleversolutions.ads.targetad

import android.annotation.SuppressLint
import android.os.SystemClock
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.logException
import java.io.File

internal open class CacheDefaultHandler : CacheHandler {
    companion object {
        private const val ftpRoot = "https://cdn.example/AdData/HomeVideoAd/"
        private const val cacheFolder = "/exampletargetadcache/"
        private const val videoFormat = ".mp4"
        private const val imageFormat = ".jpg"
    }

    /**
     * Uptime in milliseconds before which load rejects new requests with EARLY_REQUEST; it is
     * transient, like the loader, so serialization leaves it out.
     */
    @Transient
    private var validLoadTime: Long = 0
    @Transient
    private var loader: ContentCacheLoadable? = null

    /**
     * A null loader counts as idle; the value is true only while a loader exists and is not done.
     */
    private val isLoading: Boolean get() = loader?.isDone == false

    /**
     * The code is reset to NOT_LOADED only when a file existed and was deleted; errors are logged
     * and not rethrown.
     */
    override fun delete(target: CacheObject) {
        try {
            val content = target.getPathOrNull()
            if (content != null && content.exists()) {
                TargetAdManager.log("delete cache ${target.typeName} content: $content")
                content.delete()
                target.code = CacheObject.NOT_LOADED
            }
        } catch (e: Throwable) {
            e.logException("delete cached ${target.typeName}")
        }
    }

    /**
     * The base handler keeps nothing in memory; subclasses override this to return decoded
     * content.
     */
    override fun getContent(target: CacheObject, logger: TargetAdLogReceiver): Any? {
        return null
    }

    /**
     * Example: alias "game" with suffix "+0" and type 1 gives "game.icon", and suffix "+2" with
     * type 4 gives "game+2.mp4". An unknown type returns null and leaves the code alone, while a
     * null app or a thrown error marks the object INVALID.
     */
    override fun getPathOrNull(target: CacheObject): File? {
        val suffix: String
        // Cache types: 1 icon, 2 promo texture, 4 video
        when (target.type) {
            2 -> suffix = ".texture"
            1 -> suffix = ".icon"
            4 -> suffix = videoFormat
            else -> return null
        }
        val app = target.app
        if (app != null) {
            try {
                val folder = File(TargetAdManager.getTemporaryCachePath(), cacheFolder)
                // Runs on every call, and its result is ignored, so a folder that already exists
                // is fine.
                folder.mkdirs()
                val tail = if (app.suffix == "+0") "" else app.suffix
                return File(folder, app.alias + tail + suffix)
            } catch (e: SecurityException) {
                Debug.logError(TargetAdManager.logTag, "Get path" + e.localizedMessage)
            } catch (e: Throwable) {
                e.logException(TargetAdManager.logTag)
            }
        }
        target.code = CacheObject.INVALID
        return null
    }

    @SuppressLint("MissingPermission")
    override fun load(target: CacheObject, logger: TargetAdLogReceiver) {
        val file = target.getPathOrNull()
        if (file == null) {
            target.onLoadResult(CacheObject.INVALID, "Cache path is NULL", null)
            return
        }
        if (!CallHandler.isNetworkConnected()) {
            target.onLoadResult(CacheObject.NETWORK_ERROR, "No net", null)
            return
        }
        // Returns without calling onLoadResult, so the code stays as it was while the earlier
        // download runs.
        if (isLoading) {
            logger.ownLog("Cache still loading and wait are done.")
            return
        }
        // uptimeMillis is monotonic, so wall-clock changes cannot shorten or lengthen the
        // throttle.
        val now = SystemClock.uptimeMillis()
        if (validLoadTime > now) {
            target.onLoadResult(CacheObject.EARLY_REQUEST, "Request cannot be so often. Please wait.", null)
            return
        }
        val app = target.app
        if (app != null) {
            // The throttle is set before the URL is checked, so an unsupported type still blocks
            // loads for 20 seconds; for example, now = 100000 gives 120000, and a call at 110000
            // gets EARLY_REQUEST.
            validLoadTime = now + 20000
            var url = app.kit?.getContent(target.type)
            // Falls back when the kit is null, its content is empty, or it equals the default
            // marker.
            if (url.isNullOrEmpty() || url == TargetAdKit.default_content) {
                var tail: String
                // Default content exists only for promo textures (2) and videos (4)
                when (target.type) {
                    2 -> tail = imageFormat
                    4 -> tail = videoFormat
                    else -> {
                        target.onLoadResult(CacheObject.INVALID, "Not supported cache ${target.typeName}", null)
                        return
                    }
                }
                // Unlike the file name, the default URL keeps a "+0" suffix: alias "game", suffix
                // "+0" and type 4 give ftpRoot + "game+0.mp4".
                url = ftpRoot + app.alias + app.suffix + tail
            }
            // Bare host URLs get an https scheme; the "http" test also accepts URLs that already
            // start with https.
            if (!url.startsWith("http")) {
                url = "https://$url"
            }
            try {
                loader = ContentCacheLoadable(url, file, target, logger)
                CallHandler.postIO(0, loader!!)
            } catch (e: Throwable) {
                e.logException(TargetAdManager.logTag)
                target.onLoadResult(CacheObject.INVALID, e.localizedMessage, null)
                loader = null
            }
        } else {
            target.onLoadResult(CacheObject.INVALID, "Cache App is NULL", null)
        }
    }

    /**
     * Returns an error message or null. While a loader is running the file is not checked; an
     * existing file sets READY, a missing file flips READY to INVALID, and a missing file in any
     * other state leaves the code unchanged.
     */
    override fun validate(target: CacheObject): String? {
        if (target.code == CacheObject.INVALID)
            return target.typeName + " Invalid"
        if (loader == null || loader!!.isDone) {
            val content = getPathOrNull(target)
            if (content != null && content.exists()) {
                target.code = CacheObject.READY
            } else if (target.isReady()) {
                Debug.log(TargetAdManager.logTag, "validContent: ${target.typeName} set Ready but file not found $content")
                target.code = CacheObject.INVALID
                return target.typeName + " Cache file not found"
            }
        }
        return null
    }

    /**
     * The bytes are unused here; clearing the loader lets isLoading and validate run their normal
     * checks again.
     */
    override fun onLoadResult(target: CacheObject, data: ByteArray?) {
        loader = null
    }
}
