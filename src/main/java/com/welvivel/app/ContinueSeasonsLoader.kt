package com.welvivel.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Laadt (cached) de seizoenen van een serie voor de "Verder kijken"-shortcut. */
class ContinueSeasonsLoader(
    private val creds: Xtream.Credentials,
    private val seriesId: String
) {
    /**
     * Runs the cache lookup on Dispatchers.IO, so it can be called from the main thread. A null
     * from the cache is returned unchanged.
     */
    suspend fun load(): Map<Int, List<Episode>>? =
        withContext(Dispatchers.IO) { HomeSeriesCache.get(creds, seriesId) }
}
