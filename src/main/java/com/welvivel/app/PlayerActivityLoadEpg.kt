package com.welvivel.app

import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Haalt de gids voor een stream op en werkt de overlay bij, maar alleen wanneer het
 * kanaal intussen nog steeds hetzelfde is.
 *
 * Een lege lijst wordt alleen toegepast wanneer er geen [cached] gids was; zo wist een
 * mislukte ophaalactie geen al getoonde programma-informatie.
 */
internal fun PlayerActivity.loadEpg(
    streamId: String,
    channel: Channel,
    cached: List<Epg.Entry>?,
    creds: Xtream.Credentials
) {
    lifecycleScope.launch {
        val t = SystemClock.elapsedRealtime()
        // Any failure, including a cancelled fetch, becomes an empty list, so an error and a
        // stream without a guide are handled the same way.
        val entries = withContext(Dispatchers.IO) { try { Epg.fetchBest(creds, streamId) } catch (_: Throwable) { emptyList() } }
        if (entries.isEmpty()) {
            AppLog.w("Epg", "Geen gidsgegevens voor stream $streamId (${SystemClock.elapsedRealtime() - t}ms)")
        } else {
            AppLog.i("Epg", "Gids voor stream $streamId: ${entries.size} programma's in ${SystemClock.elapsedRealtime() - t}ms")
            // Only non-empty results are cached, so a failed fetch never overwrites a stored
            // guide.
            EpgCache.put(streamId, entries)
        }
        // The channel may have changed during the fetch, so the result is only shown for the same
        // URL.
        if (currentChannel()?.url == channel.url && (entries.isNotEmpty() || cached == null)) {
            applyEpg(entries)
        }
    }
}
