package com.welvivel.app

/** Buduje indeks kanałów: nazwa, grupa, flaga dla dorosłych i klucz StreamKey. */
internal fun applyChannelsIndex(channels: List<Channel>): ListIndex<Channel> =
    ListIndex(channels, { it.name }, { it.group }, { ListAdult.isAdult(it.adult, it.group) }, { StreamKey.of(it.url) })
