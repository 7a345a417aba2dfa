package com.welvivel.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Undo for [ContinueRemoval]: restores the entry off the main thread,
 * then refreshes the rows. */
internal class ContinueUndoRestore(
    private val activity: HomeActivity,
    private val entry: WatchEntry,
    private val credentials: Xtream.Credentials,
) {
    suspend fun run() {
        withContext(Dispatchers.IO) { restoreToContinue(activity, entry, credentials) }
        // Runs only after the restore has finished, so the refreshed rows include the entry.
        activity.refreshRows(true)
    }
}
