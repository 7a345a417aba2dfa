/*
 * Fetches EPG entries for single streams in the background and skips streams already being fetched
 * or refused by the throttle. At most PARALLEL fetches run at once through the semaphore, on the
 * IO dispatcher. Non-empty results go to EpgCache, and every finished fetch reports to the
 * throttle, clears its in-flight mark and calls onReady.
 */
package com.welvivel.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

class NowOnTvFetcher(private val scope: CoroutineScope) {
    private val semaphore = Semaphore(NowOnTv.PARALLEL)
    private val throttle = EpgThrottle(60_000)
    private val inFlight = HashSet<String>()

    fun request(creds: Xtream.Credentials, streamId: String, onReady: (List<Epg.Entry>) -> Unit) {
        if (streamId in inFlight) return
        val now = System.currentTimeMillis()
        // When the throttle refuses, nothing is launched and onReady is never called.
        if (!throttle.tryStart(streamId, now)) return
        inFlight.add(streamId)
        scope.launch {
            val entries = withContext(Dispatchers.IO) {
                try {
                    semaphore.acquire()
                    try {
                        Epg.fetchBest(creds, streamId)
                    } finally {
                        semaphore.release()
                    }
                } catch (e: Throwable) {
                    emptyList()
                }
            }
            if (entries.isNotEmpty()) EpgCache.put(streamId, entries)
            // The throttle is told whether this attempt came back empty.
            throttle.finished(streamId, System.currentTimeMillis(), entries.isEmpty())
            inFlight.remove(streamId)
            // onReady also gets an empty list after a failure; it runs in the scope's context, not
            // on IO.
            onReady(entries)
        }
    }
}
