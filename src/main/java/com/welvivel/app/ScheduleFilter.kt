package com.welvivel.app

import android.os.SystemClock
import kotlinx.coroutines.delay

/**
 * Wacht optioneel [delayMs], filtert de lijst op de Default-dispatcher en
 * toont het resultaat met de bijbehorende statusregel.
 */
internal suspend fun <T> ListMediaActivity<T>.scheduleFilter(
    delayMs: Long,
    terms: List<String>,
    idx: ListIndex<T>,
    hide: Boolean,
    cat: Int,
    recentKeys: List<String>,
    groupName: String?,
    favKeys: Set<String>,
    watchSnap: Map<String, WatchEntry>,
) {
    // delay suspends cancellably, so a coroutine cancelled during the wait ends here without
    // filtering.
    if (delayMs > 0) delay(delayMs)
    val t0 = SystemClock.elapsedRealtime()
    val filtered = scheduleFilterItems(terms, idx, hide, cat, recentKeys, groupName, favKeys)

    setCurrent(filtered)
    adapter.submitLazy(filtered.size) { i -> entryFor(filtered[i], favKeys, watchSnap) }

    if (!tvStartFocusDone) AppLog.i(logTag, "Eerste weergave: ${filtered.size} items gefilterd in ${SystemClock.elapsedRealtime() - t0}ms")

    // The flag is set only on TV with a non-empty result, so an empty first result leaves focus
    // for a later call.
    if (!tvStartFocusDone && filtered.isNotEmpty() && TvMode.isTv(this)) {
        tvStartFocusDone = true
        ListUi.tvStartFocus(this) { firstRowViewForTv() }
    }
    // Scroll jumps to the top only when apply reports that it restored nothing.
    if (!scrollMemory.apply(listView)) listView.scrollToPosition(0)

    state.hideError()
    // While searching, the status shows a result count. Otherwise it uses the screen's own count
    // plural.
    status.text = if (terms.isNotEmpty()) {
        resources.getQuantityString(R.plurals.list_search_results, filtered.size, filtered.size)
    } else {
        resources.getQuantityString(countPluralRes, filtered.size, filtered.size)
    }
}
