package com.welvivel.app

/**
 * Список каналов с прошлого запуска из кэша; при любой ошибке — null.
 */
fun readCachedChannels(activity: GuideActivity): List<Channel>? = try {
    // Catching Throwable also turns Errors into null, which reads as "no cache".
    ChannelSource.readCache(activity)
} catch (e: Throwable) { null }
