package com.welvivel.app

/**
 * Container tipo: LoadFresh.
 * Extraído de [ListMediaActivity].
 */
internal class ListMediaActivityLoadFresh(
    private val activity: ListMediaActivity<*>
) {
    /**
     * Unlike the cache read, exceptions from cacheFresh are not caught.
     */
    operator fun invoke(): Boolean = activity.cacheFresh()
}
