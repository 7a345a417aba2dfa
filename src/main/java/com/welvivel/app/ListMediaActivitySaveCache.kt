package com.welvivel.app

/**
 * Container tipo: SaveCache.
 * Extraído de [ListMediaActivity].
 */
internal class ListMediaActivitySaveCache<T>(
    private val activity: ListMediaActivity<T>,
    private val list: List<T>
) {
    /**
     * Saves the list as given. Exceptions from saveCache are not caught here.
     */
    operator fun invoke() {
            activity.saveCache(list)
        }
}
