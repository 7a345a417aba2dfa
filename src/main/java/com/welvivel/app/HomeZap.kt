/*
 * Finds a channel's zap band by stream key, checking favourites before the full list. A channel at
 * index 4 in favourites gives (favourites, 4).
 */
package com.welvivel.app

/** Zapband voor een live-zender: de favorieten als hij daarbij hoort, anders de volledige lijst. */
object HomeZap {
    /** The result always holds [target] at the returned index; unknown channels get a band of one. */
    fun listFor(target: Channel, favorites: List<Channel>, all: List<Channel>): Pair<List<Channel>, Int> {
        val key = StreamKey.of(target.url)
        for (list in listOf(favorites, all)) {
            val i = list.indexOfFirst { StreamKey.of(it.url) == key }
            if (i >= 0) return list to i
        }
        return listOf(target) to 0
    }
}
