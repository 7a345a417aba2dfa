package com.welvivel.app

/**
 * Pure geometry of the EPG guide. Nothing here depends on Android classes.
 */
object GuideMath {
    const val SLOT_MS = 30 * 60_000L
    const val ZOOM_MIN = 0.5f
    const val ZOOM_MAX = 4f
    private val ZOOM_STEPS = floatArrayOf(0.5f, 0.75f, 1f, 1.5f, 2f, 3f, 4f)

    /**
     * Start of the programme window, aligned to a slot in local time (with offset [zoneOffsetMs]).
     */
    fun windowStart(nowMs: Long, zoneOffsetMs: Long): Long {
        val shifted = nowMs + zoneOffsetMs
        // floorMod rounds negative values down as well. With offset +3h, 10:47 local aligns to
        // 10:30 local.
        val aligned = shifted - Math.floorMod(shifted, SLOT_MS)
        return aligned - zoneOffsetMs
    }

    /** Fraction of the programme time elapsed, in [0,1]. */
    fun progress(startMs: Long, endMs: Long, nowMs: Long): Float {
        if (endMs <= startMs) return 0f
        // Example: start 0, end 60 min, now 15 min gives 0.25; times outside the programme clamp
        // to 0 or 1.
        return ((nowMs - startMs).toFloat() / (endMs - startMs)).coerceIn(0f, 1f)
    }

    /** Zoom within [ZOOM_MIN,ZOOM_MAX]; NaN → 1f. */
    fun clampZoom(z: Float): Float = if (z.isNaN()) 1f else z.coerceIn(ZOOM_MIN, ZOOM_MAX)

    /** Next zoom step: [direction] > 0 → larger, otherwise smaller. */
    fun nextZoom(current: Float, direction: Int): Float {
        val cur = clampZoom(current)
        return if (direction > 0) {
            // The 0.01 tolerance treats 1.499 as 1.5, so the next step up is 2, not 1.5.
            ZOOM_STEPS.firstOrNull { it > cur + 0.01f } ?: ZOOM_MAX
        } else {
            ZOOM_STEPS.lastOrNull { it < cur - 0.01f } ?: ZOOM_MIN
        }
    }

    /**
     * Range of VISIBLE channel rows for the scroll (with a 1-row buffer on each side).
     */
    fun visibleRows(scrollY: Int, viewportPx: Int, headerPx: Int, rowPx: Int, count: Int): IntRange {
        if (count <= 0 || rowPx <= 0) return IntRange.EMPTY
        // Example: scrollY 500, header 100, row 100, viewport 300 gives rows 3..8.
        val first = ((scrollY - headerPx) / rowPx - 1).coerceIn(0, count - 1)
        val last = ((scrollY + viewportPx - headerPx) / rowPx + 1).coerceIn(0, count - 1)
        return first..last
    }

    /**
     * The programme is on air at moment [nowMs]: half-open [start,end).
     */
    fun isNow(startMs: Long, endMs: Long, nowMs: Long): Boolean = startMs <= nowMs && nowMs < endMs

    /**
     * Grid/ruler step by zoom: from ×1.5, 15 minutes; otherwise 30 minutes.
     */
    fun rulerSlotMs(zoom: Float): Long = if (zoom >= 1.5f) SLOT_MS / 2 else SLOT_MS

    /** X coordinate of moment [ms] relative to the window start [windowStartMs]. */
    fun xFor(ms: Long, windowStartMs: Long, pxPerMinute: Float): Int =
        (((ms - windowStartMs) / 60_000.0) * pxPerMinute).toInt()
}
