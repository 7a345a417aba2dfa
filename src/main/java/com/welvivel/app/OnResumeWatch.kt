/*
 * Private suspend helper that loads the watch snapshot through ListUi for this activity.
 */
package com.welvivel.app

private suspend fun SeriesDetailActivity.loadWatchSnapshot() = ListUi.watchSnapshot(this)
