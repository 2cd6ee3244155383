/*
 * Tracks one cached asset of an ad app: its type, its load state code and the observers waiting on
 * it. Work is passed to a CacheHandler chosen by type on first use. load registers an observer and
 * then either schedules the handler's load or reports the current state at once. onLoadResult
 * stores the result, lets the handler react, notifies every observer and saves the content data to
 * disk.
 */
package com.cleversolutions.ads.targetad

import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.Event
import com.cleversolutions.basement.logException
import java.io.File

class CacheObject {
    companion object {
        const val NOT_LOADED = 0
        const val READY = 1
        const val NETWORK_ERROR = 2
        const val INSTALLED = -2
        const val EARLY_REQUEST = 5
        const val INVALID = -1
    }

    @Transient
    var app: AdApp? = null
        internal set

    /**
     * Holds one of the companion constants; load starts a download only from NOT_LOADED or
     * NETWORK_ERROR.
     */
    var code: Int = NOT_LOADED
    var type: Int = 0
    @Transient
    private var handlerField: CacheHandler? = null
    @Transient
    internal val observers = Event<ContentObserver>()

    val typeName: String get() {
        return when (type) {
            1 -> "Icon"
            2 -> "Promo"
            4 -> "Video"
            8 -> "Playable"
            else -> type.toString()
        }
    }

    /**
     * Created once and cached, so changing type after first use keeps the old handler.
     */
    private val handler: CacheHandler get() {
        var handler = handlerField
        if (handler == null) {
            handler = when (type) {
                1 -> CacheBitmapHandler()
                2 -> CacheBitmapHandler()
                8 -> CachePlayableHandler()
                else -> CacheDefaultHandler()
            }
            handlerField = handler
        }
        return handler
    }

    fun getContent(logger: TargetAdLogReceiver): Any? {
        return handler.getContent(this, logger)
    }

    fun isReady(): Boolean {
        return code == READY
    }

    fun getPathOrNull(): File? {
        return handler.getPathOrNull(this)
    }

    fun validate(): String? {
        return handler.validate(this)
    }

    fun delete() {
        handler.delete(this)
    }

    fun load(observer: ContentObserver) {
        // The observer is added in both branches, so it also receives later results from loads
        // started for other observers.
        observers.add(observer)
        // Example: after a failed network attempt (code 2), the load is retried after 300 ms; with
        // READY or EARLY_REQUEST (5) the observer is told at once with a null message.
        if ((code == NOT_LOADED) || (code == NETWORK_ERROR)) {
            CallHandler.post(300) {
                observer.ownLog("Begin load cache $typeName with state $code")
                handler.load(this, observer)
            }
        } else {
            observer.ownLog("No need to load Cache $typeName with state $code")
            observer.onStateChanged(this, null)
        }
    }

    internal fun onLoadResult(result: Int, msg: String?, data: ByteArray?) {
        // Set before the handler runs, so handler checks such as isReady see the new result.
        code = result
        try {
            handler.onLoadResult(this, data)
        } catch (e: Throwable) {
            e.logException(TargetAdManager.logTag, "handler result load")
        }
        TargetAdManager.log("Result load cache $typeName with state $code for ${observers.count()} observers: $msg")
        var node = observers.root
        while (node != null) {
            // next is read before the callback, and each callback has its own try/catch, so one
            // failing observer does not stop the rest.
            val next = node.next
            try {
                node.value.onStateChanged(this, msg)
            } catch (ex: Throwable) {
                ex.logException("SafeEvent")
            }
            node = next
        }
        // Saved after every result, and only when contentData is non-null.
        TargetAdManager.contentData?.saveOnDisk()
    }

    override fun toString(): String {
        return typeName + ":" + code
    }
}
