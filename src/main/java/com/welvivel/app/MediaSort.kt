package com.welvivel.app

object MediaSort {

    /** Volgorde van de gegeven items, als index-array. */
    fun order(items: List<MediaSortFields>, mode: MediaSortMode): IntArray {
        // Empty input gives an empty array.
        if (items.isEmpty()) return IntArray(0)

        // Sorteernamen pas berekenen wanneer een modus ze nodig heeft;
        // ADDED gebruikt ze niet.
        val names by lazy(LazyThreadSafetyMode.NONE) {
            Array(items.size) { sortName(items[it].name) }
        }

        val cmp: Comparator<Int> = when (mode) {
            // Tie-break op id voor stabiliteit.
            MediaSortMode.ADDED -> Comparator { a, b ->
                val aa = items[a]; val bb = items[b]
                // Newest first; a missing timestamp or id counts as Long.MIN_VALUE and sorts last.
                compareValues(bb.added ?: Long.MIN_VALUE, aa.added ?: Long.MIN_VALUE)
                    .takeIf { it != 0 }
                    ?: compareValues(bb.id ?: Long.MIN_VALUE, aa.id ?: Long.MIN_VALUE)
            }
            MediaSortMode.AZ -> Comparator { a, b -> names[a].compareTo(names[b]) }

            // Jaarloos blijft achteraan staan in plaats van als jaarnul
            // bovenaan te belanden.
            MediaSortMode.YEAR -> Comparator { a, b ->
                compareValues(items[b].year ?: Int.MIN_VALUE, items[a].year ?: Int.MIN_VALUE)
                    .takeIf { it != 0 } ?: names[a].compareTo(names[b])
            }
            // Highest first; an unrated item counts as -1.0, so it sorts after any rating of zero
            // or more.
            MediaSortMode.RATING -> Comparator { a, b ->
                compareValues(items[b].rating ?: -1.0, items[a].rating ?: -1.0)
                    .takeIf { it != 0 } ?: names[a].compareTo(names[b])
            }
        }
        // The result holds indices into items, e.g. [2, 0, 1] means items[2] is shown first.
        return items.indices.sortedWith(cmp).toIntArray()
    }

    /** Genormaliseerde weergavenaam, gebruikt als sorteersleutel. */
    fun sortName(name: String): String =
        ListSearch.normalize(DisplayName.media(name))

    /**
     * Surrounding whitespace is ignored; null or non-numeric input gives null.
     */
    fun numericId(raw: String?): Long? = raw?.trim()?.toLongOrNull()
}
