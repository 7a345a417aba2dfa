package com.welvivel.app

/**
 * Загрузка каналов по [url]; ошибка возвращается как `Result.failure`, а не бросается.
 */
fun loadChannelsFromUrl(url: String): Result<List<Channel>> = runCatching { ChannelSource.load(url) }
