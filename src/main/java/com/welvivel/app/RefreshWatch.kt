/*
 * Private suspend helper that reloads the watch snapshot through ListUi for this activity.
 */
package com.welvivel.app

private suspend fun SeriesDetailActivity.reloadWatchSnapshot() = ListUi.watchSnapshot(this)
