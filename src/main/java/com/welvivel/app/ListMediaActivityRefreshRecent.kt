package com.welvivel.app

/**
 * Container tipo: RefreshRecent.
 * Extraído de [ListMediaActivity].
 */
internal class ListMediaActivityRefreshRecent(
    private val activity: ListMediaActivity<*>
) {
    operator fun invoke() {
        // Watch state is set first. If recentKeys throws, recent becomes empty.
        activity.setWatch(ListUi.watchSnapshot(activity))
        activity.recent = runCatching { activity.recentKeys() }.getOrDefault(emptyList())
    }
}
