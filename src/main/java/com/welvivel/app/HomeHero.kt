package com.welvivel.app

/**
 * Sizing for the Home hero: a share of the screen height, capped at [maxPx] and kept at
 * least at [minPx] (never above the cap).
 */
object HomeHero {
    private const val HEIGHT_SHARE_LANDSCAPE = 0.72   // share of screen height in landscape
    private const val HEIGHT_SHARE_PORTRAIT = 0.56 // share of screen height in portrait

    /**
     * For example, 1080px in landscape gives 777, then the cap applies. The floor is never above
     * maxPx, so the cap wins when minPx exceeds it.
     */
    fun heightPx(screenHeightPx: Int, maxPx: Int, minPx: Int, landscape: Boolean): Int =
        (screenHeightPx * (if (landscape) HEIGHT_SHARE_LANDSCAPE else HEIGHT_SHARE_PORTRAIT)).toInt()
            .coerceAtMost(maxPx).coerceAtLeast(minOf(minPx, maxPx))
}
