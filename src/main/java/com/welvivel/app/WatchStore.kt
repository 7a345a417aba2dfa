package com.welvivel.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/**
 * Complete catalogue of "what you have watched".
 *
 * Each entry stores the URL, the position and duration, and the series
 * it comes from (if it is an episode), so that "Continue watching", the
 * "continue" button and the latest episode of a series come from filtering/sorting
 * in memory.
 * Limited to [MAX] entries, most recent first.
 */
class WatchStore(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences("watch", Context.MODE_PRIVATE)

    private fun load(): MutableList<WatchEntry> {
        synchronized(LOCK) {
            val raw = prefs.getString("entries", null)
            if (raw == null) {
                cachedRaw = null
                cachedList = emptyList()
                return mutableListOf()
            }

            // An unchanged stored string skips the JSON parse. A copy is returned so callers can
            // edit their list without altering the cache.
            if (raw == cachedRaw) {
                return cachedList.toMutableList()
            }

            // Unparseable JSON yields an empty list, and entries that fromJson rejects are dropped
            // instead of failing the whole load.
            val out = runCatching {
                val arr = JSONArray(raw)
                val list = ArrayList<WatchEntry>(arr.length())
                for (i in 0 until arr.length()) WatchEntry.fromJson(arr.getJSONObject(i))?.let(list::add)
                list
            }.getOrElse { emptyList() }

            cachedRaw = raw
            cachedList = out
            return out.toMutableList()
        }
    }

    private fun save(list: List<WatchEntry>) {
        synchronized(LOCK) {
            // Trims to the MAX most recently updated entries. With MAX = 300, a 301st entry evicts
            // the oldest one, never the entry just written, since that one carries the current
            // time.
            val limited = list.sortedByDescending { it.updatedAt }.take(MAX)
            val arr = JSONArray()
            limited.forEach { arr.put(it.toJson()) }
            val raw = arr.toString()
            cachedRaw = raw
            cachedList = limited
            // The cache is already updated, so reads in this process see the change before apply()
            // finishes writing to disk.
            prefs.edit().putString("entries", raw).apply()
        }
    }

    operator fun get(url: String): WatchEntry? {
        val k = StreamKey.of(url)
        return load().firstOrNull { it.key == k }
    }

    /**
     * Records or updates the base entry of a stream (without changing its
     * position if there was already progress). If [seriesId]/[seriesName] are null
     * the entry's previous values are kept.
     */
    fun record(channel: Channel, seriesId: String? = null, seriesName: String? = null) {
        // Holds LOCK across load and save so concurrent updates cannot drop each other's changes;
        // the nested locks in load/save re-enter the same monitor.
        synchronized(LOCK) {
            val k = StreamKey.of(channel.url)
            val list = load()
            val existing = list.firstOrNull { it.key == k }
            // Removing before adding keeps exactly one entry per key.
            list.removeAll { it.key == k }
            list.add(
                WatchEntry(
                    key = k,
                    kind = StreamKey.kindOf(channel.url),
                    title = channel.name,
                    url = channel.url,
                    logo = channel.logo ?: existing?.logo,
                    group = channel.group ?: existing?.group,
                    positionMs = existing?.positionMs ?: 0L,
                    durationMs = existing?.durationMs ?: 0L,
                    updatedAt = System.currentTimeMillis(),
                    seriesId = seriesId ?: existing?.seriesId,
                    seriesName = seriesName ?: existing?.seriesName
                )
            )
            save(list)
        }
    }

    /**
     * Saves the current progress. If the stream has no entry yet
     * (it did not go through [record]), it does nothing.
     */
    fun savePosition(url: String, positionMs: Long, durationMs: Long) {
        synchronized(LOCK) {
            val k = StreamKey.of(url)
            val list = load()
            val idx = list.indexOfFirst { it.key == k }
            if (idx < 0) return
            // A duration of zero or less keeps the known duration, and a negative position is
            // stored as 0.
            list[idx] = list[idx].copy(
                positionMs = positionMs.coerceAtLeast(0),
                durationMs = if (durationMs > 0) durationMs else list[idx].durationMs,
                updatedAt = System.currentTimeMillis()
            )
            save(list)
        }
    }

    /** Point to resume from, or 0 if there is no entry. */
    fun resumePositionMs(url: String): Long = get(url)?.resumeMs ?: 0L

    /** Does the entry count as watched? */
    fun isWatched(url: String): Boolean = get(url)?.watched ?: false

    /** Movies/episodes with a resume point, most recent first. */
    fun continueWatching(limit: Int = 12): List<WatchEntry> =
        load()
            .filter { it.kind == MediaKind.MOVIE || it.kind == MediaKind.EPISODE }
            .filter { it.resumeMs > 0L }
            .sortedByDescending { it.updatedAt }
            .take(limit)

    fun recent(kind: MediaKind, limit: Int = 20): List<WatchEntry> =
        load()
            .filter { it.kind == kind }
            .sortedByDescending { it.updatedAt }
            .take(limit)

    fun lastLive(): WatchEntry? = recent(MediaKind.LIVE, 1).firstOrNull()

    fun all(): List<WatchEntry> = load().sortedByDescending { it.updatedAt }

    fun remove(key: String) = synchronized(LOCK) {
        val list = load()
        if (list.removeAll { it.key == key }) save(list)
    }

    /** Marks the entry as watched: position and duration are set to the duration (or 1000 ms if unknown). */
    fun markWatched(key: String) = synchronized(LOCK) {
        val list = load()
        val idx = list.indexOfFirst { it.key == key }
        if (idx < 0) return@synchronized
        // The 1000 ms fallback still makes position equal duration when the length is unknown.
        val d = list[idx].durationMs.takeIf { it > 0 } ?: 1000L
        list[idx] = list[idx].copy(positionMs = d, durationMs = d, updatedAt = System.currentTimeMillis())
        save(list)
    }

    /** Clears the progress (leaves it without a position) without deleting the entry. */
    fun markUnwatched(key: String) = synchronized(LOCK) {
        val list = load()
        val idx = list.indexOfFirst { it.key == key }
        if (idx < 0) return@synchronized
        // Keeps durationMs, so a later savePosition without a duration still has one.
        list[idx] = list[idx].copy(positionMs = 0L)
        save(list)
    }

    fun continueRow(limit: Int = 15): List<WatchEntry> = WatchMath.continueRow(load(), limit)

    /** The most recent episode of a series. */
    fun lastEpisodeOf(seriesId: String): WatchEntry? =
        load().filter { it.kind == MediaKind.EPISODE && it.seriesId == seriesId }.maxByOrNull { it.updatedAt }

    fun episodesOf(seriesId: String): List<WatchEntry> =
        load().filter { it.kind == MediaKind.EPISODE && it.seriesId == seriesId }

    fun clear() = synchronized(LOCK) {
        cachedRaw = null
        cachedList = emptyList()
        prefs.edit().remove("entries").apply()
    }

    companion object {
        const val MAX = 300

        /**
         * Shared by every WatchStore instance, so all of them see one cache; it stays valid only
         * because every write goes through save() or clear(), which update it together with the
         * stored string.
         */
        private var cachedRaw: String? = null
        private var cachedList: List<WatchEntry> = emptyList()
        private val LOCK = Any()
    }
}
