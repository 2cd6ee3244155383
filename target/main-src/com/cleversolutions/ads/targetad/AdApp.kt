package com.cleversolutions.ads.targetad

/**
 * One promoted app (alias and suffix of its kit) as saved on disk by ContentManager: its cache
 * entries, one per content type (1 icon, 2 promo, 4 video, 8 playable), its state and the hit
 * counters of the day. A counter below 0 means the type was not prepared today.
 */
class AdApp() {
    var alias: String = ""
    var suffix: String = ""
    var hitsBanner = -1
    var hitsInter = -1
    var hitsReward = -1
    /** 0, or CacheObject.INSTALLED for an app found on the device. */
    var stateCache = CacheObject.NOT_LOADED
    private var cache = ArrayList<CacheObject>()

    /** Set again in every session from the waterfall settings, so it is not saved. */
    @Transient
    var kit: TargetAdKit? = null

    constructor(kit: TargetAdKit) : this() {
        alias = kit.alias
        suffix = kit.suffix
        this.kit = kit
    }

    val identifier: String get() = alias + suffix

    /** An empty suffix stands for the default one, "+0". */
    val suffixOrDef: String get() = suffix.ifEmpty { "+0" }

    /**
     * The entry of the type, or null. The owner is set again here, since it is not saved.
     */
    fun find(type: Int): CacheObject? {
        return cache.firstOrNull { it.type == type }?.also { it.app = this }
    }

    /** The entry of the type, created when missing. */
    fun select(type: Int): CacheObject {
        return find(type) ?: CacheObject().also {
            it.type = type
            it.app = this
            cache.add(it)
        }
    }

    fun isReady(type: Int): Boolean {
        return find(type)?.isReady() == true
    }

    fun load(type: Int, observer: ContentObserver) {
        select(type).load(observer)
    }

    /**
     * Returns an empty string when every requested content type may be used, else the first
     * warning. Playable is checked only for a kit that has one.
     */
    fun validContent(content: Int): String {
        if (stateCache == CacheObject.INSTALLED) return TargetAdManager.installedMessage
        for (type in intArrayOf(1, 2, 4, 8)) {
            if ((content and type) != type || (type == 8 && kit?.isPlayable() != true)) continue
            select(type).validate()?.let { return it }
        }
        return ""
    }

    fun freeObserver(observer: ContentObserver) {
        cache.forEach { it.observers.remove(observer) }
    }

    fun freeObserver(type: Int, observer: ContentObserver) {
        find(type)?.observers?.remove(observer)
    }

    fun hasNoObservers(): Boolean {
        return cache.all { it.observers.isEmpty() }
    }

    /** Deletes the content of every entry and sets the app state. */
    fun deleteAndSetState(state: Int) {
        cache.forEach {
            it.app = this
            it.delete()
        }
        stateCache = state
    }
}
