/*
 * Two extensions run one filter pass for a list screen: an optional wait, the selection on the
 * Default dispatcher, then back on the caller's context the list state, adapter, one-time TV
 * focus, scroll position and status line are updated. The generic version serves ListMediaActivity
 * through scheduleFilterItems; the MainActivity version builds rows and adapter items through
 * scheduleFilterRows. Because delay is cancellable, cancelling the calling coroutine during the
 * wait skips every later step, which lets a positive delayMs act as a debounce.
 */
package com.welvivel.app

import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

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
    if (delayMs > 0) delay(delayMs)
    // t0 times only the selection; the duration is logged while tvStartFocusDone is still false.
    val t0 = SystemClock.elapsedRealtime()
    val filtered = scheduleFilterItems(terms, idx, hide, cat, recentKeys, groupName, favKeys)

    setCurrent(filtered)
    // Rows are produced by index from filtered through entryFor, using the favourite keys and
    // watch snapshot passed in for this pass.
    adapter.submitLazy(filtered.size) { i -> entryFor(filtered[i], favKeys, watchSnap) }

    if (!tvStartFocusDone) AppLog.i(logTag, "Eerste weergave: ${filtered.size} items gefilterd in ${SystemClock.elapsedRealtime() - t0}ms")

    if (!tvStartFocusDone && filtered.isNotEmpty() && TvMode.isTv(this)) {
        // The flag is set before requesting focus so later passes never move the TV focus again.
        tvStartFocusDone = true
        ListUi.tvStartFocus(this) { firstRowViewForTv() }
    }
    // When no saved position is restored, the list jumps back to the top.
    if (!scrollMemory.apply(listView)) listView.scrollToPosition(0)

    state.hideError()
    // With search terms the status counts results, otherwise it uses this screen's countPluralRes.
    status.text = if (terms.isNotEmpty()) {
        resources.getQuantityString(R.plurals.list_search_results, filtered.size, filtered.size)
    } else {
        resources.getQuantityString(countPluralRes, filtered.size, filtered.size)
    }
}

/**
 * Debounce + filteren op Dispatchers.Default; daarna lijst, adapter, TV-focus, scrollpositie en
 * statusregel bijwerken.
 */
suspend fun MainActivity.scheduleFilter(
    delayMs: Long, terms: List<String>, cat: Int,
    idx: ListIndex<Channel>, hide: Boolean, recents: List<String>,
    groupName: String?, sort: Boolean, searchHeader: String, otherLabel: String,
    favKeys: Set<String>,
) {
    if (delayMs > 0) delay(delayMs)
    val (newList, adapterItems) = withContext(Dispatchers.Default) {
        this@scheduleFilter.scheduleFilterRows(terms, idx, hide, cat, recents, groupName, sort, searchHeader, otherLabel,
            favKeys)
    }
    currentList = newList
    ChannelStore.visible = newList
    // Group labels show for search results and for categories 1 and 2.
    adapter.showGroup = terms.isNotEmpty() || cat == 1 || cat == 2
    adapter.submit(adapterItems)
    if (!tvStartFocusDone && TvMode.isTv(this@scheduleFilter)) {
        tvStartFocusDone = true
        ListUi.tvStartFocus(this@scheduleFilter) { firstRowViewForTv() }
    }
    if (!scrollMemory.apply(listView)) listView.scrollToPosition(0)
    state.hideError()
    // lege favorietenlijst (zonder zoekterm) → uitleg tonen; anders eventueel de TV-favorietentip
    if (newList.isEmpty() && cat == 2 && terms.isEmpty()) showFavoritesEmpty()
    else if (newList.isNotEmpty()) maybeShowTvFavoriteHint()
    statusView.text = if (terms.isNotEmpty())
        resources.getQuantityString(R.plurals.list_search_results, newList.size, newList.size)
    else resources.getQuantityString(R.plurals.list_count_channels, newList.size, newList.size)
}
