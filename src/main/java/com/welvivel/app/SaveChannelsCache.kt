package com.welvivel.app

/** Cache kanałów + znacznik źródła zapisane RAZEM. */
internal fun MainActivity.saveChannelsCache(channels: List<Channel>, url: String) {
    // The source tag is written after the list, so it describes this list.
    saveCache(channels)
    prefs.edit().putString("channels_cache_src", cacheTag(url)).apply()
}
