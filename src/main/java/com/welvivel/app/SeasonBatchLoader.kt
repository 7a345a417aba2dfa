package com.welvivel.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Haalt de seizoensdata van meerdere series parallel op.
 * Series zonder seizoensdata worden overgeslagen.
 */
class SeasonBatchLoader(
    private val wanted: List<String>,
    private val creds: Xtream.Credentials
) {
    /**
     * Starts one async per id in the caller's scope, so a failing lookup cancels its siblings.
     * Duplicate ids are fetched twice, but the map keeps one entry.
     */
    suspend fun CoroutineScope.load(): Map<String, Map<Int, List<Episode>>> =
        wanted.map { sid ->
            async { sid to HomeSeriesCache.get(creds, sid) }
        }.awaitAll()
            .mapNotNull { (sid, seasons) -> seasons?.let { sid to it } }
            .toMap()
}
