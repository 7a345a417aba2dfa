package com.welvivel.app

/**
 * Container tipo: RefreshRecentAfterChange.
 * Extraído de [ListMediaActivity].
 */
internal class ListMediaActivityRefreshRecentAfterChange(
    private val activity: ListMediaActivity<*>
) {
        operator fun invoke() {
        // Same steps as on refresh. A failing recentKeys leaves recent empty.
        activity.setWatch(ListUi.watchSnapshot(activity))
        activity.recent = runCatching { activity.recentKeys() }.getOrDefault(emptyList())
    }
}
