package com.welvivel.app

/**
 * Container tipo: ResortOrder.
 * Extraído de [ListMediaActivity].
 */
internal class ListMediaActivityResortOrder<T>(
    private val list: List<T>,
    private val mode: MediaSortMode,
    private val activity: ListMediaActivity<T>
) {
    /**
     * Recomputes the order only. The list itself is left in its original order.
     */
    operator fun invoke(): IntArray = MediaSort.order(list.map { activity.sortFieldsOf(it) }, mode)
}
