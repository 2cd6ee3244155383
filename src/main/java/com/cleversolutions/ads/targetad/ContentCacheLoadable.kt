/*
 * Downloads one URL into a cache file and reports the outcome to a CacheObject through
 * CallHandler. Running the instance creates the cache file, opens an HTTP connection, and then
 * handles the body: type 4 content is streamed straight to the file, and any other content is held
 * in memory and written after the download. Status codes and exceptions become READY, INVALID or
 * NETWORK_ERROR with a message. The fields validWrite and data carry the results of action into
 * invoke.
 */
package com.cleversolutions.ads.targetad

import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.logException
import java.io.File
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException

internal class ContentCacheLoadable(
    private val url: String,
    private val cachePath: File,
    private val target: CacheObject,
    private val logger: TargetAdLogReceiver
) : () -> Unit {

    /**
     * True only when the cache file could be created; when it is false, invoke skips writing the
     * in-memory bytes.
     */
    private var validWrite = false
    var isDone = false
        private set
    /**
     * Stays null on every failure path. For video it is set to an empty array, because the bytes
     * are already in the file.
     */
    private var data: ByteArray? = null

    private val isVideoCache: Boolean
        get() = target.type == 4

    /**
     * Returns a status constant and an optional message. Each failure stage catches its own
     * exception and maps it to a result instead of throwing.
     */
    private fun action(): Pair<Int, String?> {
        try {
            cachePath.parentFile?.mkdirs()
            cachePath.createNewFile()
            validWrite = true
        } catch (error: Throwable) {
            error.logException(TargetAdManager.logTag, "Create cache: $url")
            // Video has no in-memory fallback, so a missing file ends the load. Other types carry
            // on and only lose the later disk write.
            if (isVideoCache) return CacheObject.INVALID to "Create cache${error.localizedMessage}"
            validWrite = false
        }

        val parsedUrl: URL
        try {
            parsedUrl = URL(url)
        } catch (error: MalformedURLException) {
            error.logException(TargetAdManager.logTag, "Invalid URL: $url")
            return CacheObject.INVALID to "Invalid URL ${error.localizedMessage}"
        }

        val urlConnection: HttpURLConnection
        try {
            urlConnection = parsedUrl.openConnection() as HttpURLConnection
        } catch (error: Throwable) {
            error.logException(TargetAdManager.logTag, "Invalid connection: $url")
            return CacheObject.INVALID to "Invalid connection ${error.localizedMessage}"
        }

        return try {
            urlConnection.connectTimeout = 10000
            // Type 2 gets a 10 s read timeout, while every other type gets 50 s.
            urlConnection.readTimeout = if (target.type != 2) 50000 else 10000
            // The status is read first: an error status has no body to read.
            when (val responseCode = urlConnection.responseCode) {
                200 -> urlConnection.inputStream.use { input ->
                    // Video is streamed straight to the cache file, other content is kept in memory
                    if (isVideoCache) {
                        cachePath.outputStream().use { output -> input.copyTo(output) }
                        data = ByteArray(0)
                    } else {
                        data = input.readBytes()
                    }
                    logger.ownLog("Download complete: $url")

                    CacheObject.READY to null
                }
                404 -> CacheObject.INVALID to "Not Found content"
                else -> CacheObject.NETWORK_ERROR to "Response code:$responseCode"
            }
        } catch (error: UnknownHostException) {
            error.logException(TargetAdManager.logTag, "Download failed: ${error.localizedMessage} invalid host\n$url")
            CacheObject.INVALID to "Invalid host"
        } catch (error: SocketTimeoutException) {
            error.logException(TargetAdManager.logTag, "Download failed: ${error.localizedMessage} bad internet connection\n$url")
            CacheObject.NETWORK_ERROR to "Bad internet connection"
        } catch (error: FileNotFoundException) {
            // Reported the same way as a 404 status, and not logged.
            CacheObject.INVALID to "Not Found content"
        } catch (error: Throwable) {
            error.logException(TargetAdManager.logTag, "Download failed: ${error.localizedMessage}\n$url")
            CacheObject.INVALID to error.localizedMessage
        } finally {
            try {
                urlConnection.disconnect()
            } catch (error: Throwable) {
                error.logException(TargetAdManager.logTag, "Disconnect loaded cache")
            }
        }
    }

    override fun invoke() {
        logger.ownLog("Download: $url\nto: $cachePath")
        val result = action()
        // Only non-video bytes are written here, because video was already streamed to the file.
        if (validWrite && !isVideoCache) data?.let {
            try {
                cachePath.writeBytes(it)
            } catch (error: Throwable) {
                error.logException(TargetAdManager.logTag, "cache data")
            }
        }
        // Set before the callback is posted, so a poller can see completion before onLoadResult
        // runs.
        isDone = true
        CallHandler.post {
            target.onLoadResult(result.first, result.second, data)
        }
    }
}
