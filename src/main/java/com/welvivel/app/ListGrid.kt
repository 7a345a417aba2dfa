package com.welvivel.app

import kotlin.math.ceil

/**
 * Сетка списков: число колонок и узкий сайдбар по размеру экрана.
 */
object ListGrid {

    /** Нижний порог ширины ячейки в сетке, dp. */
    const val MIN_ITEM_DP = 110
    /** Верхний порог ширины ячейки в сетке, dp. */
    const val MAX_ITEM_DP = 140

    /**
     * Число колонок.
     *  - availableDp ≤ 0 — ширина ещё не известна: выдаём 2.
     *
     * Иначе результат ≥1: берём столько колонок, чтобы ячейка не была
     * шире [maxDp], и убираем колонки, пока ячейка уже [minDp].
     */
    fun spanCount(availableDp: Int, minDp: Int = MIN_ITEM_DP, maxDp: Int = MAX_ITEM_DP): Int {
        if (availableDp <= 0) return 2
        // Example: 500dp gives ceil(3.57)=4 columns at 125dp each. 300dp gives 3 columns, but 100
        // is below 110, so it drops to 2 at 150dp. Cells can therefore be wider than maxDp.
        val atLeastMin = ceil(availableDp / maxDp.toDouble()).toInt().coerceAtLeast(1)
        var n = atLeastMin
        // Integer division rounds the cell width down.
        while (n > 1 && availableDp / n < minDp) n--
        return n
    }

    /** Узкий сайдбар: портрет и известная smallestWidth меньше 600dp. */
    fun compactSidebar(smallestWidthDp: Int, portrait: Boolean): Boolean =
        portrait && smallestWidthDp in 1..599

    /** Сетка по умолчанию включена на любом экране. */
    fun defaultGrid(smallestWidthDp: Int): Boolean = true
}
