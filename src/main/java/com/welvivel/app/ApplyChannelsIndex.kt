package com.welvivel.app

/** Builds the channel index: name, group, adult flag and StreamKey key. */
internal fun applyChannelsIndex(channels: List<Channel>): ListIndex<Channel> =
    ListIndex(channels, { it.name }, { it.group }, { ListAdult.isAdult(it.adult, it.group) }, { StreamKey.of(it.url) })
