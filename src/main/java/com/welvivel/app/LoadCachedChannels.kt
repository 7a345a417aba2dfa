package com.welvivel.app

/**
 * Cache startowy/odświeżaniowy: lista kanałów z dysku (pomijana, gdy znacznik [tag]
 * istnieje, a źródło nie jest to samo).
 * Jako side-effect od razu ładuje do [recentKeys] ostatnio grane.
 */
internal fun MainActivity.loadCachedChannels(tag: String?, sameSource: Boolean): List<Channel>? {
    // This runs before the source check, so recents refresh even when the cache is rejected.
    recentKeys = liveRecentKeys()
    return if (tag != null && !sameSource) null else readCache()
}
