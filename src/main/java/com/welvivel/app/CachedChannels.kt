package com.welvivel.app

/**
 * Channel list from the previous run, from the cache; on any error — null.
 */
fun readCachedChannels(activity: GuideActivity): List<Channel>? = try {
    // Catching Throwable also turns Errors into null, which reads as "no cache".
    ChannelSource.readCache(activity)
} catch (e: Throwable) { null }
