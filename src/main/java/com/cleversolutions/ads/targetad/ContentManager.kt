/*
 * Keeps the per-day list of promoted apps for target ads and saves it as JSON in the temporary
 * cache directory. loadData must run first: it restores the list from disk, or starts an empty
 * one, and publishes it as TargetAdManager.contentData; when the stored day differs from today it
 * resets hit counters and cache states. Callers then look up or create entries by kit with find,
 * selectApp and addApp, rotate through eligible entries with getNextReadyApp, and trim cached
 * content with removeNotUsedCache. Changes are saved through saveOnDisk, which schedules
 * writeToDisk through the object's own invoke.
 */
package com.cleversolutions.ads.targetad

import com.cleversolutions.ads.AdType
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.Event
import com.cleversolutions.basement.logException
import com.google.gson.Gson
import java.io.File
import java.io.Serializable
import java.util.Calendar

/**
 * Implements () -> Unit so the instance itself can be posted as a task; Gson maps its
 * non-transient fields to the cache file format.
 */
internal class ContentManager : Serializable, () -> Unit {

    companion object {

        private const val storageFileName = "PSVTargetAdCacheData"

        /**
         * Returns without touching disk if data is already loaded, so repeated calls keep the
         * current in-memory state.
         */
        fun loadData() {
            if (TargetAdManager.contentData != null) {
                TargetAdManager.log("You call initialization when sdk ready")
                return
            }
            val sourceFile = File(TargetAdManager.getTemporaryCachePath(), storageFileName)
            TargetAdManager.log("Data cache path: $sourceFile")
            // Get today date for filter by timestamp
            val calendar = Calendar.getInstance()
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DATE)
            // Clearing and then setting only year, month and day gives local midnight, so every
            // call on the same calendar day produces the same todayDate and can equal a stored
            // createDate.
            calendar.clear()
            calendar.set(year, month, day)
            val todayDate = calendar.timeInMillis
            if (sourceFile.exists()) {
                try {
                    val jsonData = sourceFile.readText()
                    val content = Gson().fromJson(jsonData, ContentManager::class.java)
                    // Check obsolete
                    if (todayDate == content.createDate) {
                        TargetAdManager.log("load Data from cache ${content.data.size} elements")
                    } else {
                        TargetAdManager.log("load Data is obsoleted and reset hits timestamp: ${content.createDate} but today is $todayDate")
                        // On a new day both rotation indices restart, and every entry gets
                        // NOT_LOADED and hits of -1, which getNextReadyApp treats as not eligible.
                        content.createDate = todayDate
                        content.interIndex = -1
                        content.smallBannerIndex = -1
                        content.data.forEach {
                            it.stateCache = CacheObject.NOT_LOADED
                            it.hitsBanner = -1
                            it.hitsInter = -1
                            it.hitsReward = -1
                        }
                    }
                    // Runs on both same-day and reset data, so apps installed since the last save
                    // are marked INSTALLED.
                    content.filterInstalledApps()
                    TargetAdManager.contentData = content
                    return
                } catch (ex: Throwable) {
                    // An unreadable or malformed file falls through to a fresh empty list for
                    // today instead of failing.
                    ex.logException(TargetAdManager.logTag, "load local data")
                }
            }
            // File not found or failed load
            val newContent = ContentManager()
            newContent.createDate = todayDate
            TargetAdManager.contentData = newContent
        }
    }


    /**
     * Gson excludes transient fields, so this subscriber list and both rotation indices are never
     * written to the cache file; addApp notifies this event with each new AdApp.
     */
    @Transient
    internal val onAdAppCreatedEvent = Event<AdApp.() -> Unit>()

    var data = ArrayList<AdApp>()

    /**
     * Local-midnight timestamp in milliseconds of the day the hit data belongs to; loadData
     * compares it with today.
     */
    var createDate: Long = 0

    /**
     * Index of the last entry returned by getNextReadyApp for Rewarded and Interstitial, which
     * share it; -1 makes the next search start at 0.
     */
    @Transient
    private var interIndex = -1

    /**
     * Same rotation position, kept separately for banners.
     */
    @Transient
    private var smallBannerIndex = -1

    override fun invoke() {
        writeToDisk()
    }

    private fun filterInstalledApps() {
        val installedIndices = CASWeakActivity.filterInstalledApps(data.mapTo(ArrayList(data.size)) { it.alias })
        // Indices in installedIndices refer to positions in data, since the alias list is built in the
        // same order. Walking downward means a removal cannot shift an index still to be handled.
        for (i in installedIndices.size - 1 downTo 0) {
            if (installedIndices[i] > -1 && installedIndices[i] < data.size) {
                TargetAdManager.log("App already installed and skipped: ${data[installedIndices[i]].alias}")
                data[installedIndices[i]].deleteAndSetState(CacheObject.INSTALLED)
            } else Debug.logError(TargetAdManager.logTag, "FilterInstalledApps bundle out of range " + installedIndices[i])
        }
    }

    /**
     * Matches on suffix and alias, reattaches the live kit, and returns the first match unless
     * validContent gives a warning or the entry already has positive hits for this type. Without a
     * match a new entry is made through addApp and a save is scheduled; the second element is the
     * warning or refusal reason, empty on success.
     */
    fun find(type: AdType, content: Int, kit: TargetAdKit, logger: TargetAdLogReceiver): Pair<AdApp?, String> {
        data.forEach {
            if (it.suffix == kit.suffix && it.alias == kit.alias) {
                it.kit = kit
                val warning = it.validContent(content)
                when {
                    warning.isNotEmpty() -> return null to warning
                    type == AdType.Banner && it.hitsBanner > 0 -> return null to "Already been shown"
                    type == AdType.Rewarded && it.hitsReward > 0 -> return null to "Already been shown"
                    type == AdType.Interstitial && it.hitsInter > 0 -> return null to "Already been shown"
                    else -> {
                        logger.ownLog("Found ad app: ${it.identifier}")
                        return it to ""
                    }
                }
            }
        }
        val result = addApp(kit)
        if (result.first != null) {
            logger.ownLog("Not found and create new ad app: ${result.first?.identifier}")
            // A newly created entry is returned even when its content check gives a warning, so
            // the caller gets both.
            val warning = result.first!!.validContent(content)
            saveOnDisk()
            return result.first to warning
        }
        // Reached only when addApp refused, passing its message through.
        return result
    }

    fun selectApp(kit: TargetAdKit): AdApp? {
        return data.firstOrNull { it.suffix == kit.suffix && it.alias == kit.alias }
    }

    /**
     * The entry is appended before the installed check, so an installed app stays in data as
     * INSTALLED and a later find matches it instead of creating it again, while this caller gets
     * null.
     */
    fun addApp(kit: TargetAdKit): Pair<AdApp?, String> {
        if (kit.alias == TargetAdKit.any_alias) return null to "Cache could not be created for Empty or Any kit"
        val app = AdApp(kit)
        data.add(app)
        if (CASWeakActivity.hasInstalled(kit.alias) == 1) {
            app.deleteAndSetState(CacheObject.INSTALLED)
            TargetAdManager.log("App already installed and skipped: ${kit.alias}")
            // next is read before each call so the walk does not rely on the node after its
            // subscriber runs; a failing subscriber is logged and the others still run.
            var node = onAdAppCreatedEvent.root
            while (node != null) {
                val next = node.next
                try {
                    node.value(app)
                } catch (ex: Throwable) {
                    ex.logException("SafeEvent")
                }
                node = next
            }
            return null to TargetAdManager.installedMessage
        }
        var node = onAdAppCreatedEvent.root
        while (node != null) {
            val next = node.next
            try {
                node.value(app)
            } catch (ex: Throwable) {
                ex.logException("SafeEvent")
            }
            node = next
        }
        return app to ""
    }

    /**
     * Round-robin pick: skips entries with negative hits for the type, no kit, or a content
     * warning, and stores the chosen index for the next call.
     */
    fun getNextReadyApp(type: AdType, target: Int, logger: TargetAdLogReceiver): Pair<AdApp?, String> {
        if (data.size == 0) return null to "Data empty"
        var app: AdApp? = null
        var beginIndex = (if (type == AdType.Banner) smallBannerIndex else interIndex) + 1
        // E.g. with 5 entries and interIndex 4, beginIndex is 5 % 5 = 0, the same as with
        // interIndex -1.
        beginIndex %= data.size
        logger.ownLog("GetNextReadyApp: beginIndex $beginIndex, type ${type.name}")
        var selectedIndex = 0
        var currentIndex = -1
        for (content in data) {
            currentIndex++
            if (when {
                    type == AdType.Banner -> content.hitsBanner < 0
                    type == AdType.Rewarded -> content.hitsReward < 0
                    type == AdType.Interstitial -> content.hitsInter < 0
                    else -> false
                } || content.kit == null || content.validContent(target).isNotEmpty()
            ) continue
            // The first eligible entry at or after beginIndex wins; otherwise the earliest
            // eligible one before it is kept, wrapping around. E.g. beginIndex 3 with eligible
            // indices 1 and 4 picks 4; with only 1 eligible it picks 1.
            if (currentIndex >= beginIndex) {
                app = content
                selectedIndex = currentIndex
                break
            } else if (app == null) {
                app = content
                selectedIndex = currentIndex
            }
        }
        app?.let {
            logger.ownLog("GetNextReadyApp: selected index $selectedIndex is ${it.alias}")
            if (type == AdType.Banner) smallBannerIndex = selectedIndex else interIndex = selectedIndex
            return it to ""
        }
        // With nothing eligible selectedIndex is still 0, so the next search for this type starts
        // at 1 % data.size.
        if (type == AdType.Banner) smallBannerIndex = selectedIndex else interIndex = selectedIndex
        return null to ""
    }

    /**
     * Uses codes 2, 4, 8 and then 1, the same codes TargetAdKit.getContent maps to promo, video,
     * playable and icon.
     */
    fun removeNotUsedCache() {
        removeNotUsedCache(2)
        removeNotUsedCache(4)
        removeNotUsedCache(8)
        removeNotUsedCache(1)
    }

    /**
     * Walks from the end counting entries whose content of this type is READY; the last two are
     * kept and each earlier READY one is reset to NOT_LOADED when hasNoObservers is true. E.g.
     * READY at 0, 2, 5, 7: 7 and 5 stay, 2 and 0 may be reset.
     */
    fun removeNotUsedCache(type: Int) {
        var deleted = 0
        for (i in data.size - 1 downTo 0) {
            val app = data[i]
            val content = app.find(type)
            if (content != null && content.code == CacheObject.READY) if (++deleted > 2 && app.hasNoObservers()) {
                app.deleteAndSetState(CacheObject.NOT_LOADED)
            }
        }
    }

    /**
     * Any exception, such as an out-of-range index, is caught and logged only when debug logging
     * is on.
     */
    fun removeAt(i: Int) {
        try {
            TargetAdManager.log("Content removed: " + data[i].alias)
            data.removeAt(i)
        } catch (ex: Throwable) {
            if (TargetAdManager.debugLogEnabled) ex.logException("PSVTargetAd")
        }
    }

    /**
     * Hands this object to CallHandler.postIO with zero delay; when the task runs, invoke calls
     * writeToDisk.
     */
    fun saveOnDisk() {
        CallHandler.postIO(0L, this)
    }

    /**
     * Serializes only data and createDate, the non-transient fields, overwriting the file loadData
     * reads; failures are logged and otherwise ignored.
     */
    fun writeToDisk() {
        try {
            val json = Gson().toJson(this, ContentManager::class.java)
            val destinationFile = File(TargetAdManager.getTemporaryCachePath(), storageFileName)
            destinationFile.writeText(json)
            TargetAdManager.log("Content saved to disk at path: $destinationFile")
        } catch (ex: Throwable) {
            ex.logException(TargetAdManager.logTag, "save data to disk")
        }
    }
}
