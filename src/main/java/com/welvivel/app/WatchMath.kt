package com.welvivel.app

/**
 * Pure resume logic with no Android dependencies.
 */
object WatchMath {
    /**
     * A position at or past 92% of the duration counts as watched, e.g. 92,000 of 100,000 ms.
     */
    const val WATCHED_FRACTION = 0.92
    const val MIN_RESUME_MS = 30_000L // shorter positions start over

    fun isWatched(positionMs: Long, durationMs: Long): Boolean =
        durationMs > 0L && positionMs >= durationMs * WATCHED_FRACTION

    /** Where to (re)start a title: finished → start over; barely started → start over; else resume. */
    fun resumeFrom(positionMs: Long, durationMs: Long): Long {
        // Applies even when the duration is unknown. A position of 30 s or more then resumes as
        // is.
        if (positionMs < MIN_RESUME_MS) return 0L
        if (durationMs > 0L && isWatched(positionMs, durationMs)) return 0L
        return positionMs
    }

    /** 0.0..1.0 progress, or null when the duration is unknown. */
    fun progress(positionMs: Long, durationMs: Long): Float? =
        if (durationMs <= 0) null else (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)

    /**
     * Continue Watching row, most recent first. Movies stay while there's playback left.
     * Episodes collapse to ONE row per series — the most recently touched one, kept if it is
     * still resumable or already watched.
     */
    fun continueRow(entries: List<WatchEntry>, limit: Int): List<WatchEntry> {
        val out = ArrayList<WatchEntry>()
        val seen = HashSet<String>() // series already represented by their newest episode
        // Newest first, so the first episode met for each series is its most recent one.
        for (e in entries.sortedByDescending { it.updatedAt }) {
            when {
                e.kind == MediaKind.MOVIE -> if (e.resumeMs > 0) out.add(e)
                e.kind == MediaKind.EPISODE && e.seriesId != null -> {
                    // The series is marked seen even when this episode is skipped, so an older
                    // episode never takes its place.
                    if (seen.add(e.seriesId) && (e.resumeMs > 0 || e.watched)) out.add(e)
                }
                // Entries of any other kind never appear in the row.
                e.kind == MediaKind.EPISODE -> if (e.resumeMs > 0) out.add(e) // no identity: owns its row
            }
            if (out.size >= limit) break
        }
        return out
    }
}
