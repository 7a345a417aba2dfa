package com.welvivel.app

/**
 * Pure helpers for the Home row's next-episode cards — resolve where an episode sits in the
 * loaded seasons and what plays next (same-season next, else the first episode of the next
 * season), and the time-left number for the resume cards.
 */
object HomeNext {
    /** (season, index-within-season) of the episode with this stream id, or null if absent. */
    fun find(seasons: Map<Int, List<Episode>>, episodeId: String): Pair<Int, Int>? {
        // Returns the first match in the map's iteration order.
        for ((season, eps) in seasons) {
            val i = eps.indexOfFirst { it.id == episodeId }
            if (i >= 0) return season to i
        }
        return null
    }

    /** The episode after [episodeId], crossing seasons; null at the series end / not found. */
    fun next(seasons: Map<Int, List<Episode>>, episodeId: String): Episode? {
        val (s, i) = find(seasons, episodeId) ?: return null
        seasons[s].orEmpty().getOrNull(i + 1)?.let { return it }
        // Sorting picks the smallest higher season number, even across gaps (1 → 3). Seasons with
        // no episodes are skipped.
        return seasons.keys.filter { it > s }.sorted()
            .firstNotNullOfOrNull { ns -> seasons[ns]?.firstOrNull() }
    }

    /** Episode badge text, e.g. S1:E2. */
    fun label(season: Int, episode: Int): String = "S$season:E$episode"

    /** Whole minutes left for the resume-progress cards (ceil; at least 1); null = unknown. */
    fun minutesLeft(positionMs: Long, durationMs: Long): Int? {
        if (durationMs <= 0) return null
        // A position past the end counts as nothing left.
        val ms = (durationMs - positionMs).coerceAtLeast(0L)
        // Rounds up, e.g. 61 000 ms → 2 minutes. The coercion shows 1 even when nothing is left.
        return ((ms + 59_999L) / 60_000L).toInt().coerceAtLeast(1)
    }
}
