package com.welvivel.app

/**
 * A secondary index over a list of source rows: normalized search keys, groups, adult flags and
 * stable keys are computed once up front, so searching and counting need no re-normalization.
 *
 * It is **group-hide aware**: hidden groups' rows are excluded from every count and select here
 * (except [allGroupCounts]), so option counts, group chips and match totals all agree.
 */
class ListIndex<T>(
    val items: List<T>,
    name: (T) -> String,
    group: (T) -> String?,
    adult: (T) -> Boolean,
    key: (T) -> String,
) {
    private val searchKeys = Array(items.size) { ListSearch.normalize(name(items[it])) }
    /**
     * Blank groups become null, so ungrouped rows never form a group chip or count, and no
     * hidden-group set can hide them.
     */
    private val groupOf = Array(items.size) { group(items[it]).let { g -> if (g.isNullOrBlank()) null else g } }
    private val adultFlags = BooleanArray(items.size) { adult(items[it]) }
    // Stable identity per row, plus an identity→index lookup so a key page maps to positions.
    private val keys = Array(items.size) { key(items[it]) }
    /**
     * Capacity of twice the row count keeps the map under the default 0.75 load factor, so filling
     * it never rehashes.
     */
    private val byKey: Map<String, Int> = HashMap<String, Int>(items.size * 2).also { m ->
        for (i in keys.indices.reversed()) m[keys[i]] = i // first occurrence wins for dup keys
    }

    val size: Int
        get() = items.size

    /** Optional permutation over [items] used by [select]; null (or a size mismatch) means
     *  insertion order. */
    @Volatile var order: IntArray? = null

    /** Groups to hide; their rows are excluded from counts and selection. */
    @Volatile var hiddenGroups: Set<String> = emptySet()

    private fun skip(i: Int, hideAdult: Boolean): Boolean {
        if (hideAdult && adultFlags[i]) return true
        if (hiddenGroups.isNotEmpty() && groupOf[i] in hiddenGroups) return true
        return false
    }

    /** Per-group row count honoring only the adult filter, ignoring hidden groups, in first-seen order. */
    fun allGroupCounts(hideAdult: Boolean): LinkedHashMap<String, Int> {
        // Insertion order keeps groups in first-seen row order. groupCounts uses a HashMap and
        // gives no order.
        val out = LinkedHashMap<String, Int>()
        for (i in items.indices) {
            if (hideAdult && adultFlags[i]) continue
            val g = groupOf[i] ?: continue
            out[g] = (out[g] ?: 0) + 1
        }
        return out
    }

    fun groupAt(i: Int): String? = groupOf[i]

    fun keyAt(i: Int): String = keys[i]

    fun isAdult(i: Int): Boolean = adultFlags[i]

    fun searchKeyAt(i: Int): String = searchKeys[i]

    /** Index of the row with [key], or -1 if there is none. */
    fun indexOfKey(key: String): Int = byKey[key] ?: -1

    fun groups(hideAdult: Boolean): List<String> {
        // The set removes repeated groups and keeps the order in which each group first appears.
        val out = LinkedHashSet<String>()
        for (i in items.indices) {
            if (skip(i, hideAdult)) continue
            groupOf[i]?.let { out += it }
        }
        return out.toList()
    }

    fun groupCounts(hideAdult: Boolean): Map<String, Int> {
        val out = HashMap<String, Int>()
        for (i in items.indices) {
            if (skip(i, hideAdult)) continue
            val g = groupOf[i] ?: continue
            out[g] = (out[g] ?: 0) + 1
        }
        return out
    }

    fun visibleCount(hideAdult: Boolean): Int {
        // With no filter active, every row is visible, so the scan is skipped.
        if (!hideAdult && hiddenGroups.isEmpty()) return items.size
        var n = 0
        for (i in items.indices) if (!skip(i, hideAdult)) n++
        return n
    }

    /** How many visible rows have a key in [wanted], honoring the adult filter and hidden groups. */
    fun countKeys(wanted: Set<String>, hideAdult: Boolean): Int {
        if (wanted.isEmpty()) return 0
        var n = 0
        for (i in items.indices) {
            if (skip(i, hideAdult)) continue
            if (keys[i] in wanted) n++
        }
        return n
    }

    /**
     * Selects indices for a query. With non-empty [terms] rows are matched against their search
     * keys; with empty [terms] [inCategory] decides which rows are kept.
     *
     * Iterates [order] when it is set and matches the list size, otherwise insertion order.
     */
    fun select(
        terms: List<String>,
        hideAdult: Boolean,
        inCategory: (Int) -> Boolean = { true },
    ): List<Int> {
        val out = ArrayList<Int>()
        // An order built for a list of another size is ignored, and the scan falls back to
        // insertion order.
        val perm = order?.takeIf { it.size == items.size }
        for (k in items.indices) {
            val i = perm?.get(k) ?: k
            // When there are terms, only the search match decides and inCategory is not consulted.
            // With no terms, inCategory alone filters.
            if (!skip(i, hideAdult) && (if (terms.isEmpty()) inCategory(i) else ListSearch.matches(searchKeys[i], terms))) out += i
        }
        return out
    }

    /**
     * Indices for the keys in [ordered], in that order: unknown keys and skipped rows are
     * dropped, and each row appears at most once.
     */
    fun selectKeys(ordered: List<String>, hideAdult: Boolean): List<Int> {
        // Repeated keys in ordered, or different keys that resolve to the same row, would
        // otherwise emit that row twice.
        val seen = HashSet<Int>()
        val out = ArrayList<Int>()
        for (k in ordered) {
            val i = byKey[k] ?: continue
            if (skip(i, hideAdult)) continue
            if (seen.add(i)) out += i
        }
        return out
    }
}
