package com.welvivel.app

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Removes the entry from the continue row, refreshes the rows, then offers an undo through a
 * snackbar.
 */
internal class ContinueRemoval(
    private val entry: WatchEntry,
    private val activity: HomeActivity,
    private val credentials: Xtream.Credentials,
) {
    suspend fun run() {
        withContext(Dispatchers.IO) { removeFromContinue(activity, entry) }
        AppLog.i("UI", "Hoofdmenu: \"${entry.title}\" uit Verder kijken gehaald")
        activity.refreshRows(true)
        Snack.show(
            activity,
            activity.getString(R.string.home_removed_continue),
            activity.getString(R.string.home_undo),
            onAction = {
                activity.lifecycleScope.launch {
                    // Credentials are held only so the undo can restore the entry; removal itself
                    // does not use them.
                    ContinueUndoRestore(activity, entry, credentials).run()
                }
            },
        )
    }
}
