/*
 * Tracks the app's current activity through a weak reference and turns its stop and resume
 * callbacks into app-wide pause and resume events for the listeners in pauseListeners. The first
 * set() builds the singleton, whose init registers it for Application lifecycle callbacks and
 * publishes it as instance; later calls only swap the referenced activity. A stop counts only for
 * the tracked activity, while a resume adopts whichever activity resumed and notifies only after a
 * pause or for the tracked one. The companion also answers installed-package queries through that
 * activity's PackageManager, giving empty results when no activity is alive.
 */
package com.cleversolutions.basement

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import java.lang.ref.WeakReference

class CASWeakActivity private constructor(activity: Activity) : Application.ActivityLifecycleCallbacks {

    companion object {
        val pauseListeners = Event<ApplicationPauseListener>()

        fun set(activity: Activity) {
            // The constructor's init both registers callbacks and stores instance, so its result
            // needs no assignment.
            instance?.run { weakActivity = WeakReference(activity) }
                ?: CASWeakActivity(activity)
        }

        var instance: CASWeakActivity? = null
            private set

        /**
         * Returns 1 when bundle matches an installed package, else 0, also when no live activity
         * exists or the query throws.
         */
        fun hasInstalled(bundle: String): Int {
            try {
                val manager = instance?.get()?.packageManager ?: return 0
                val apps = manager.getInstalledPackages(
                    PackageManager.GET_META_DATA
                ) ?: return 0
                for (i in apps.indices) {
                    try {
                        if (apps[i].packageName == bundle)
                            return 1
                    } catch (ignored: Throwable) {
                    }
                }
            } catch (e: Throwable) {
                e.logException("filterInstalledApps")
            }
            return 0
        }

        /**
         * Returns the sorted indexes into bundlesList of installed packages, e.g.
         * ["a.b","c.d","e.f"] with e.f and a.b installed gives [0,2]. A duplicated name only
         * records its first index, because of the break.
         */
        fun filterInstalledApps(bundlesList: List<String>): IntArray {
            if (bundlesList.isEmpty()) return intArrayOf()
            try {
                val manager =
                    instance?.get()?.packageManager ?: return intArrayOf()
                val apps = manager.getInstalledPackages(
                        PackageManager.GET_META_DATA
                ) ?: return intArrayOf()
                val list = ArrayList<Int>()
                for (i in apps.indices) {
                    try {
                        val packageName = apps[i].packageName
                        for (index in bundlesList.indices) {
                            // Comparing lengths first skips most string comparisons.
                            if (packageName.length == bundlesList[index].length) {
                                if (packageName == bundlesList[index]) {
                                    list.add(index)
                                    break
                                }
                            }
                        }
                    } catch (ignored: Throwable) {
                    }
                }
                return IntArray(list.size) { list[it] }.sortedArray()
            } catch (e: Throwable) {
                e.logException("filterInstalledApps")
            }
            return intArrayOf()
        }
    }

    /**
     * The application context is kept strongly, since it outlives any activity.
     */
    val context: Context = activity.applicationContext

    /**
     * Weak, so the long-lived singleton never keeps a finished activity alive.
     */
    private var weakActivity = WeakReference(activity)

    init {
        activity.application.registerActivityLifecycleCallbacks(this)
        instance = this
    }

    fun get(): Activity? = weakActivity.get()

    override fun onActivityStopped(activity: Activity) {
        if (weakActivity.get() !== activity) return

        paused = true
        Debug.log("Main activity are paused")
        var node = pauseListeners.root
        while (node != null) {
            // next is read before the callback, and each listener's throw is logged without
            // stopping the rest.
            val next = node.next
            try {
                node.value.onPause()
            } catch (e: Throwable) {
                e.logException("SafeEvent")
            }
            node = next
        }
    }

    override fun onActivityResumed(activity: Activity) {
        // A resume notifies after a seen stop or for the tracked activity; e.g. with A tracked and
        // not paused, B resuming only moves the reference to B.
        val wasPaused = paused || weakActivity.get() === activity
        weakActivity = WeakReference(activity)
        if (!wasPaused) return

        paused = false
        Debug.log("Main activity are resumed")
        var node = pauseListeners.root
        while (node != null) {
            val next = node.next
            try {
                node.value.onResume()
            } catch (e: Throwable) {
                e.logException("SafeEvent")
            }
            node = next
        }
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}

    /**
     * Shared by the stop and resume handlers; starts false, so the first resume of another
     * activity sends no event.
     */
    private var paused = false
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
