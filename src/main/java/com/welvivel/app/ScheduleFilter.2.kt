package com.welvivel.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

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
    // delay is cancellable, so a job cancelled during the wait never reaches the filtering. A
    // delayMs of zero or less filters at once.
    if (delayMs > 0) delay(delayMs)
    // Filtering runs off the main thread. The list, adapter and views below are updated only after
    // the result is back.
    val (newList, adapterItems) = withContext(Dispatchers.Default) {
        scheduleFilterRows(terms, idx, hide, cat, recents, groupName, sort, searchHeader, otherLabel, favKeys)
    }
    currentList = newList
    ChannelStore.visible = newList
    adapter.showGroup = terms.isNotEmpty() || cat == 1 || cat == 2
    adapter.submit(adapterItems)
    if (!tvStartFocusDone && TvMode.isTv(this@scheduleFilter)) {
        // The flag is set before the call, so the TV start focus is requested at most once per
        // activity.
        tvStartFocusDone = true
        ListUi.tvStartFocus(this@scheduleFilter) { firstRowViewForTv() }
    }
    // A restored scroll position wins. Only when nothing is applied does the list jump to the top.
    if (!scrollMemory.apply(listView)) listView.scrollToPosition(0)
    state.hideError()
    // lege favorietenlijst (zonder zoekterm) → uitleg tonen; anders eventueel de TV-favorietentip
    if (newList.isEmpty() && cat == 2 && terms.isEmpty()) showFavoritesEmpty()
    else if (newList.isNotEmpty()) maybeShowTvFavoriteHint()
    statusView.text = if (terms.isNotEmpty())
        resources.getQuantityString(R.plurals.list_search_results, newList.size, newList.size)
    else resources.getQuantityString(R.plurals.list_count_channels, newList.size, newList.size)
}
