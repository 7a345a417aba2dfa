package com.welvivel.app

/**
 * Container tipo: RefreshEntries.
 * Extraído de [ListMediaActivity].
 */
internal class ListMediaActivityRefreshEntries<T>(
    private val items: List<T>,
    private val activity: ListMediaActivity<T>,
    private val favKeys: MutableSet<String>,
    private val watchMap: MutableMap<String, WatchEntry>
) {
    operator fun invoke() {
        // Stale results are dropped: only the list instance that is still current gets submitted.
        if (items !== activity.current) return
        activity.adapter.submitLazy(items.size) { i -> activity.entryFor(items[i], favKeys, watchMap) }
        // En TV, solo en la primera tirada, lleva el foco a la primera fila.
        if (!activity.tvStartFocusDone && TvMode.isTv(activity)) {
            // The flag is set before focusing, so the first-row focus is requested once.
            activity.tvStartFocusDone = true
            ListUi.tvStartFocus(activity) { activity.firstRowViewForTv() }
        }
    }
}
