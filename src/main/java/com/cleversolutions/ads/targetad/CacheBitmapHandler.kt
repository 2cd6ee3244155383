/*
 * Keeps a decoded bitmap for icon and promo caches (types 1 and 2) behind a weak reference, on top
 * of the file handling it inherits from the default handler. getContent reuses the bitmap in
 * memory or decodes the cached file when needed. onLoadResult decodes newly downloaded bytes
 * before the parent clears its loader. validate counts a live bitmap as READY, and delete drops
 * the reference before the file is removed.
 */
package com.cleversolutions.ads.targetad

import android.graphics.BitmapFactory
import com.cleversolutions.basement.logException
import java.lang.ref.WeakReference

internal class CacheBitmapHandler : CacheDefaultHandler() {
    @Transient
    private var content: WeakReference<Any>? = null

    override fun getContent(target: CacheObject, logger: TargetAdLogReceiver): Any? {
        // The weak reference lets the garbage collector reclaim the bitmap, so null here means it
        // was never decoded or has been reclaimed, and the file is decoded again.
        var bitmap = content?.get()
        if (bitmap == null) {
            val path = getPathOrNull(target)
            if (path != null && path.exists()) {
                val absolutePath = path.absolutePath
                try {
                    bitmap = BitmapFactory.decodeFile(absolutePath, BitmapFactory.Options())
                    // decodeFile returns null instead of throwing for undecodable data, so only a
                    // non-null result is kept.
                    if (bitmap == null) {
                        logger.ownLog("${target.typeName} Bitmap load in memory failed " + absolutePath)
                    } else {
                        logger.ownLog("${target.typeName} Bitmap load in memory successes " + absolutePath)
                        content = WeakReference(bitmap)
                    }
                } catch (e: Throwable) {
                    e.logException(TargetAdManager.logTag, "Create bitmap")
                }
            }
        }
        return bitmap
    }

    override fun delete(target: CacheObject) {
        // Cleared first so validate cannot report READY from the bitmap of a deleted file.
        content = null
        super.delete(target)
    }

    override fun validate(target: CacheObject): String? {
        val result = super.validate(target)
        // A bitmap still held in memory keeps the cache ready
        if (content?.get() != null) {
            target.code = CacheObject.READY
            return null
        }
        return result
    }

    override fun onLoadResult(target: CacheObject, data: ByteArray?) {
        // isReady reads the code that CacheObject.onLoadResult has just set, so failed loads skip
        // decoding; the parent call still runs so the loader is cleared.
        if (target.isReady() && data != null) {
            try {
                val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
                if (bitmap != null) {
                    content = WeakReference(bitmap)
                }
            } catch (e: Throwable) {
                e.logException(TargetAdManager.logTag, "Create bitmap")
            }
        }
        super.onLoadResult(target, data)
    }
}
