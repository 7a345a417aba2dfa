/*
 * Keeps the seasons of at most 32 series in an access-ordered LinkedHashMap that evicts the least
 * recently used entry.
 */
package com.welvivel.app

/**
 * Geheugencache van de seizoenen per serie voor het hoofdmenu (LRU, zoals [VodInfoCache]).
 * [get] is blocking and never throws: a failed or empty fetch gives null and is not cached.
 */
object HomeSeriesCache {
    private const val MAX = 32

    private val map = object : LinkedHashMap<String, Map<Int, List<Episode>>>(MAX, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Map<Int, List<Episode>>>?) = size > MAX
    }

    fun get(creds: Xtream.Credentials, seriesId: String): Map<Int, List<Episode>>? {
        // The lock is released during the fetch, so two callers can fetch the same series; the
        // later store wins.
        synchronized(map) { map[seriesId] }?.let { return it }
        val seasons = try {
            Xtream.fetchSeriesInfo(creds, seriesId)
        } catch (e: Throwable) {
            AppLog.w("UI", "Seizoenen van serie $seriesId niet geladen: ${e.javaClass.simpleName}")
            null
        }?.ifEmpty { null } ?: return null
        synchronized(map) { map[seriesId] = seasons }
        return seasons
    }
}
