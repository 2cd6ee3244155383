package com.cleversolutions.ads.targetad

import java.io.File

/**
 * The content-type specific part of a CacheObject: where its content lives, how it is loaded,
 * checked, read and deleted.
 */
internal interface CacheHandler {
    fun getContent(target: CacheObject, logger: TargetAdLogReceiver): Any?
    fun getPathOrNull(target: CacheObject): File?
    /** Returns a warning, or null when the content may be used. */
    fun validate(target: CacheObject): String?
    fun delete(target: CacheObject)
    fun load(target: CacheObject, logger: TargetAdLogReceiver)
    /** Called with the code already set on target; data is null after a failure. */
    fun onLoadResult(target: CacheObject, data: ByteArray?)
}
