package com.welvivel.app

/** Schrijft een "Verder kijken"-item weg naar de WatchStore. */
class ContinueSaver(
    private val activity: HomeActivity,
    private val e: WatchEntry,
    private val creds: Xtream.Credentials
) {
    fun save() {
        val store = WatchStore(activity)
        // These are two separate writes: first the channel record, then the position stored under
        // e.url.
        store.record(e.toChannel(creds), e.seriesId, e.seriesName)
        store.savePosition(e.url, e.positionMs, e.durationMs)
    }
}

internal fun restoreToContinue(activity: HomeActivity, entry: WatchEntry, credentials: Xtream.Credentials) =
    ContinueSaver(activity, entry, credentials).save()
