package com.welvivel.app

/**
 * Container tipo: LoadCached.
 * Extraído de [ListMediaActivity].
 */
internal class ListMediaActivityLoadCached<T>(
    private val activity: ListMediaActivity<T>
) {
    operator fun invoke(): List<T>? {
            activity.setWatch(ListUi.watchSnapshot(activity))
            // If recentKeys throws, recent falls back to an empty list.
            activity.recent = runCatching { activity.recentKeys() }.getOrDefault(emptyList())
            // A failing readCache yields null instead of throwing.
            return activity.runCatching { readCache() }.getOrNull()
        }
}
