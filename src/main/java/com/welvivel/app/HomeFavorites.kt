package com.welvivel.app

/**
 * The pure logic behind the Home favourites rows: favourites are keys, and the rows surface
 * the MOVIES and SERIES from the already-loaded catalogs whose keys were favourited.
 */
object HomeFavorites {

    /** The `movie:` keys out of a favourites set. */
    fun movieKeys(keys: Set<String>): Set<String> = keys.filterTo(HashSet()) { it.startsWith("movie:") }

    /** The `series:` ids out of a favourites set (the `series:` prefix stripped). */
    fun seriesIds(keys: Set<String>): Set<String> =
        keys.filter { it.startsWith("series:") }.mapTo(HashSet()) { it.removePrefix("series:") }

    /**
     * Pick up to [max] items whose [keyOf] key is in [wanted], skipping hidden ones and
     * de-duping by key, in [all]'s order. Returns empty when there are no wanted keys.
     */
    fun <T> pick(
        all: List<T>,
        wanted: Set<String>,
        keyOf: (T) -> String,
        hide: (T) -> Boolean,
        max: Int = 20
    ): List<T> {
        if (wanted.isEmpty()) return emptyList()
        val seen = HashSet<String>()
        val out = ArrayList<T>()
        for (item in all) {
            // Checked before each item, so max 0 yields an empty list.
            if (out.size >= max) break
            val k = keyOf(item)
            // The key is marked seen only for items that pass the wanted and hidden checks. A
            // hidden item does not block a later visible one with the same key.
            if (k in wanted && !hide(item) && seen.add(k)) out.add(item)
        }
        return out
    }
}
