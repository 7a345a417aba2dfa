/*
 * Decides which episode a series play action targets. The seasons are flattened into viewing
 * order, an episode id is taken from a stored key, and the choice is to start, resume or go to the
 * next episode.
 */
package com.welvivel.app

object SeriesPlan {
    /**
     * Sorts seasons by number, then episodes by number, so {2:[e1], 1:[e3,e1]} gives S1E1, S1E3,
     * S2E1.
     */
    fun ordered(seasons: Map<Int, List<Episode>>): List<Episode> =
        seasons.toSortedMap().values.flatMap { eps -> eps.sortedBy { it.episode } }

    /**
     * "episode:abc" gives "abc", while "episode:", a blank id or any other prefix gives null.
     */
    fun episodeIdOf(key: String?): String? {
        if (key == null || !key.startsWith("episode:")) return null
        return key.removePrefix("episode:").ifBlank { null }
    }

    /**
     * An unknown last id starts the first episode. If the last one was watched, play moves to the
     * next, or back to the first after the final episode. A positive resume time resumes the last
     * episode, and otherwise the last one restarts.
     */
    fun choose(episodes: List<Episode>, lastId: String?, lastWatched: Boolean, lastResumeMs: Long): SeriesPlay? {
        if (episodes.isEmpty()) return null
        val first = episodes.first()
        val idx = lastId?.let { id -> episodes.indexOfFirst { it.id == id } } ?: -1
        if (idx < 0) return SeriesPlay(SeriesPlay.Kind.START, first)
        val last = episodes[idx]
        return when {
            lastWatched -> episodes.getOrNull(idx + 1)?.let { SeriesPlay(SeriesPlay.Kind.NEXT, it) }
                ?: SeriesPlay(SeriesPlay.Kind.START, first)
            lastResumeMs > 0L -> SeriesPlay(SeriesPlay.Kind.RESUME, last)
            else -> SeriesPlay(SeriesPlay.Kind.START, last)
        }
    }
}
