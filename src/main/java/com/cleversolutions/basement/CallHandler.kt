/*
 * Runs work on a background HandlerThread, a separate IO HandlerThread or the main looper,
 * returning a CallJob that can be cancelled before it runs. One-shot CJob runs its action at most
 * once, clearing its flag first; CJobRepeating re-posts itself after each run until cancelled or a
 * post fails. self runs inline on the worker thread, and main runs inline on the main thread when
 * there is no delay; post, postIO and the repeating forms always queue. The object also holds a
 * network monitor on the IO handler, which reports connected until it is started.
 */
package com.cleversolutions.basement

import android.Manifest
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import androidx.annotation.RequiresPermission
import com.cleversolutions.internal.NetworkStateManager
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

object CallHandler {
    private val handlerThread = HandlerThread("CASHandler", Process.THREAD_PRIORITY_BACKGROUND)
    private val ioThread = HandlerThread("CASHandlerIO", Process.THREAD_PRIORITY_BACKGROUND)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val handler: Handler
    private val ioHandler: Handler

    init {
        // Each thread must be started before its looper is read for a Handler.
        handlerThread.start()
        handler = Handler(handlerThread.looper)
        ioThread.start()
        ioHandler = Handler(ioThread.looper)
    }

    fun self(action: () -> Unit): CallJob {
        val job = CJob(action, handler)
        // On the worker thread the job runs before returning, so the returned job is already
        // inactive.
        if (handlerThread === Thread.currentThread()) job.run()
        else handler.post(job)
        return job
    }

    fun post(delayMillis: Long = 0L, action: () -> Unit): CallJob {
        val job = CJob(action, handler)
        handler.postDelayed(job, delayMillis)
        return job
    }

    fun main(delayMillis: Long = 0L, action: () -> Unit): CallJob {
        val job = CJob(action, mainHandler)
        // A delay below 1 ms counts as none; any real delay queues even on the main thread.
        if (delayMillis < 1 && mainHandler.looper.thread === Thread.currentThread()) {
            job.run()
        } else {
            mainHandler.postDelayed(job, delayMillis)
        }
        return job
    }

    /**
     * Method will block the current thread in wait until the job is completed or timeout exception.
     * 
     * If the job is already in the main thread, it will be executed instantly.  
     * If it is not, a regular main Runnable is posted to the message queue.
     */
    fun <T> awaitMain(timeout: Long, action: Callable<T>): T {
        // Off the main thread, get waits up to timeout seconds, throws TimeoutException when it
        // expires and wraps the action's exceptions in ExecutionException; the posted task stays
        // queued and may still run later.
        return if (mainHandler.looper.thread === Thread.currentThread()) {
            action.call()
        } else {
            FutureTask<T>(action).also {
                mainHandler.post(it)
            }.get(timeout, TimeUnit.SECONDS)
        }
    }

    fun postIO(delayMillis: Long = 0L, action: () -> Unit): CallJob {
        val job = CJob(action, ioHandler)
        ioHandler.postDelayed(job, delayMillis)
        return job
    }

    /**
     * The first run comes one interval later, not at once.
     */
    fun repeating(milliseconds: Long, action: () -> Unit): CallJob {
        val job = CJobRepeating(milliseconds, action, handler)
        job.postDelayed()
        return job
    }

    fun mainRepeating(milliseconds: Long, action: () -> Unit): CallJob {
        val job = CJobRepeating(milliseconds, action, mainHandler)
        job.postDelayed()
        return job
    }

    private var networkState: NetworkStateManager? = null

    fun isNetworkConnected(): Boolean {
        // Reports connected while no monitor has been started.
        return networkState?.isConnected ?: true
    }

    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    fun startNetworkMonitor(context: Context) {
        // Only the first call builds the monitor; later contexts are ignored.
        if (networkState == null) {
            networkState = NetworkStateManager.Builder().build(context, ioHandler)
        }
    }

    private class CJob(
        private val action: () -> Unit,
        private val handler: Handler
    ) : CallJob, Runnable {
        /**
         * Cleared before the action runs, so a second run or a cancel afterwards does nothing,
         * even when the action throws.
         */
        private var active = true

        override val isActive: Boolean
            get() = active

        override fun run() {
            try {
                if (isActive) {
                    active = false
                    action()
                }
            } catch (e: Throwable) {
                e.logException(tag = "CallHandler")
            }
        }

        override fun cancel() {
            if (isActive) {
                active = false
                handler.removeCallbacks(this)
            }
        }
    }

    /**
     * Internal class for repeating calls with options for
     * interval, callback and target thread which should deliver event.
     * @see Runnable
     */
    private class CJobRepeating(
        private val milliseconds: Long,
        private val action: () -> Unit,
        private val handler: Handler
    ) : CallJob, Runnable {
        private var active = true

        override val isActive: Boolean
            get() = active

        /**
         * The next post follows the action, so the period is the interval plus the action's run
         * time.
         */
        override fun run() {
            try {
                if (isActive) {
                    // If the action throws, the re-post is skipped: the job stops repeating yet
                    // still reports active.
                    action()
                    postDelayed()
                }
            } catch (e: Throwable) {
                e.logException(tag = "CallHandler")
            }
        }

        override fun cancel() {
            if (isActive) {
                active = false
                handler.removeCallbacks(this)
            }
        }

        fun postDelayed() {
            // Handler.postDelayed returns false when its looper is quitting, which ends the job.
            if (!handler.postDelayed(this, milliseconds)) {
                Debug.logError("CallHandler repeating invalid POST")
                active = false
            }
        }
    }
}
