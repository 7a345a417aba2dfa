package com.welvivel.app

/**
 * Per-channel EPG request throttle with a negative cache for empty results.
 *
 *   - [tryStart] throttle — at most one request per channel per [minIntervalMs].
 *   - [finished] — an empty result is negatively cached for [emptyTtlMs]; later calls skip
 *     the request until it expires.
 *   - bounded [maxEntries]: opportunistic prune of expired entries, so the maps can't grow
 *     without limit.
 */
class EpgThrottle(
    private val minIntervalMs: Long = 30_000L,
    private val emptyTtlMs: Long = 180_000L,
    private val maxEntries: Int = 4_000
) {
    private val lastStart = HashMap<String, Long>()
    private val emptyUntil = HashMap<String, Long>()

    @Synchronized
    fun tryStart(id: String, now: Long): Boolean {
        val until = emptyUntil[id]
        if (until != null) {
            // An unexpired empty mark refuses the request without touching the throttle stamp; an
            // expired mark is removed here so that map shrinks.
            if (until > now) return false
            emptyUntil.remove(id)
        }
        val last = lastStart[id]
        if (last != null && now - last < minIntervalMs) return false
        // Pruning runs only when the map is full and before the insert, so the new id always gets
        // its stamp.
        if (lastStart.size >= maxEntries) prune(now)
        lastStart[id] = now
        return true
    }

    @Synchronized
    fun finished(id: String, now: Long, empty: Boolean) {
        // A non-empty result clears any earlier empty mark, so the next tryStart is limited only
        // by the interval.
        if (empty) emptyUntil[id] = now + emptyTtlMs else emptyUntil.remove(id)
    }

    @Synchronized
    fun knownEmpty(id: String, now: Long): Boolean = (emptyUntil[id] ?: 0L) > now

    @Synchronized
    fun reset() {
        lastStart.clear(); emptyUntil.clear()
    }

    /** Drop entries that are past their window; a hard ceiling keeps memory bounded even if
     *  all throttle stamps are still fresh. */
    private fun prune(now: Long) {
        lastStart.entries.removeAll { now - it.value >= minIntervalMs }
        emptyUntil.entries.removeAll { it.value <= now }
        // If every stamp is still fresh, all of them are dropped, and those channels may be
        // requested again at once.
        if (lastStart.size >= maxEntries) lastStart.clear() // hard ceiling
    }
}
