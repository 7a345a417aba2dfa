package com.welvivel.app

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class MarkWatchedRemoval(
    private val activity: HomeActivity,
    private val entry: WatchEntry,
) {
    suspend fun run() {
        // The refresh below waits for this write, so the rows never show stale progress.
        withContext(Dispatchers.IO) { WatchStore(activity).markWatched(entry.key) }
        activity.refreshRows(true)
        Snack.show(
            activity,
            activity.getString(R.string.home_marked_watched),
            activity.getString(R.string.home_undo),
            onAction = {
                activity.lifecycleScope.launch {
                    MarkWatchedUndo(activity, entry).run()
                }
            },
        )
    }
}
