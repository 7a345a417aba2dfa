/*
 * Pure helpers for a "now on TV" view: how far a programme has run, which EPG entry is airing, and
 * which favourite channels to show, capped at MAX and de-duplicated by stream key.
 */
package com.welvivel.app

object NowOnTv {
    const val MAX = 10
    const val PARALLEL = 2

    /**
     * Epochs are in seconds and nowMs is in milliseconds; start 1000, end 2000, now 1500000 gives
     * 0.5.
     */
    fun progress(startEpoch: Long, endEpoch: Long, nowMs: Long): Float {
        if (startEpoch <= 0 || endEpoch <= startEpoch) return 0f
        val start = startEpoch * 1000
        val end = endEpoch * 1000
        if (nowMs <= start) return 0f
        if (nowMs >= end) return 1f
        return (((nowMs - start).toDouble() / (end - start)).toFloat()).coerceIn(0f, 1f)
    }

    fun current(entries: List<Epg.Entry>, nowMs: Long): Epg.Entry? {
        val nowSec = nowMs / 1000
        // Once any entry has valid times, only timed entries are used, so a gap returns null
        // rather than falling back to flaggedNow.
        val timed = entries.filter { it.startEpoch > 0 && it.endEpoch > it.startEpoch }
        if (timed.isNotEmpty()) {
            return timed.sortedBy { it.startEpoch }
                .firstOrNull { nowSec >= it.startEpoch && nowSec < it.endEpoch }
        }
        return entries.firstOrNull { it.flaggedNow }
    }

    fun favoriteChannels(
        all: List<Channel>,
        isFavorite: (Channel) -> Boolean,
        max: Int = MAX,
    ): List<Channel> {
        val seen = HashSet<String>()
        val out = ArrayList<Channel>()
        for (c in all) {
            if (out.size >= max) break
            if (!isFavorite(c)) continue
            // The first favourite per stream key is kept in list order, so channels sharing a URL
            // key appear once.
            if (seen.add(StreamKey.of(c.url))) out.add(c)
        }
        return out
    }

    fun hasLiveFavorite(keys: Set<String>): Boolean =
        keys.any { !it.startsWith("movie:") && !it.startsWith("series:") && !it.startsWith("episode:") }
}
