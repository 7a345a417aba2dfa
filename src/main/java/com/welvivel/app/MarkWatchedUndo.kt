package com.welvivel.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Undo for [MarkWatchedRemoval]: saves the entry's position again,
 * then refreshes the rows. */
internal class MarkWatchedUndo(
    private val activity: HomeActivity,
    private val entry: WatchEntry,
) {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            // Writes back the position and duration captured in the entry before it was marked.
            WatchStore(activity).savePosition(entry.url, entry.positionMs, entry.durationMs)
        }
        activity.refreshRows(true)
    }
}
