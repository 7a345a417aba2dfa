package com.welvivel.app

/** Verwijdert een "Verder kijken"-item uit de WatchStore. */
class ContinueRemover(
    private val activity: HomeActivity,
    private val e: WatchEntry
) {
    fun remove() {
        // Only e.key is used here.
        WatchStore(activity).remove(e.key)
    }
}

internal fun removeFromContinue(activity: HomeActivity, entry: WatchEntry) = ContinueRemover(activity, entry).remove()
