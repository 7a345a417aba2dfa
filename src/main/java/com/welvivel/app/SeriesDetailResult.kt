package com.welvivel.app

internal suspend fun fetchSeriesDetailResult(
    activity: SeriesDetailActivity,
    credentials: Xtream.Credentials
): Result<SeriesDetail> {
    // The watch snapshot is stored on the activity before the series fetch starts.
    activity.watch = ListUi.watchSnapshot(activity)
    // Exceptions from the fetch come back as a failed Result instead of being thrown.
    return runCatching { Xtream.fetchSeriesDetail(credentials, activity.seriesId) }
}
