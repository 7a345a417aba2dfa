package com.welvivel.app

/**
 * Container tipo: FetchResult.
 * Extraído de [ListMediaActivity].
 */
internal class ListMediaActivityFetchResult<T>(
    private val activity: ListMediaActivity<T>,
    private val creds: Xtream.Credentials
) {
    /**
     * Anything thrown by fetch comes back as a failed Result.
     */
    operator fun invoke(): Result<List<T>> = runCatching { activity.fetch(creds) }
}
