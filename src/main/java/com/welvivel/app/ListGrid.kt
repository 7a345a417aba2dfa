package com.welvivel.app

import kotlin.math.ceil

/**
 * List grid: number of columns and narrow sidebar by screen size.
 */
object ListGrid {

    /** Lower limit of the grid cell width, dp. */
    const val MIN_ITEM_DP = 110
    /** Upper limit of the grid cell width, dp. */
    const val MAX_ITEM_DP = 140

    /**
     * Number of columns.
     *  - availableDp ≤ 0: the width is not known yet, so return 2.
     *
     * Otherwise the result is ≥1: take as many columns as keep the cell no
     * wider than [maxDp], and remove columns while the cell is narrower than [minDp].
     */
    fun spanCount(availableDp: Int, minDp: Int = MIN_ITEM_DP, maxDp: Int = MAX_ITEM_DP): Int {
        if (availableDp <= 0) return 2
        // Example: 500dp gives ceil(3.57)=4 columns at 125dp each. 300dp gives 3 columns, but 100
        // is below 110, so it drops to 2 at 150dp. Cells can therefore be wider than maxDp.
        var n = ceil(availableDp / maxDp.toDouble()).toInt().coerceAtLeast(1)
        // Integer division rounds the cell width down.
        while (n > 1 && availableDp / n < minDp) n--
        return n
    }

    /** Narrow sidebar: portrait and a known smallestWidth below 600dp. */
    fun compactSidebar(smallestWidthDp: Int, portrait: Boolean): Boolean =
        portrait && smallestWidthDp in 1..599

    /** The grid is on by default on any screen. */
    fun defaultGrid(smallestWidthDp: Int): Boolean = true
}
