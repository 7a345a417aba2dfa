package com.welvivel.app

/**
 * Loads channels from [url]; an error is returned as `Result.failure`, not thrown.
 */
fun loadChannelsFromUrl(url: String): Result<List<Channel>> = runCatching { ChannelSource.load(url) }
