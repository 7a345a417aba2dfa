/*
 * Selects channel positions from the index by search terms, recent keys, favourite keys or group,
 * maps them to channels, optionally sorts them, and passes the result to buildRows.
 */
package com.welvivel.app

/**
 * Filters channels and builds rows; returns the filtered list together with the rows.
 */
internal fun MainActivity.scheduleFilterRows(
    terms: List<String>,
    idx: ListIndex<Channel>,
    hide: Boolean,
    cat: Int,
    recents: List<String>,
    groupName: String?,
    sort: Boolean,
    searchHeader: String,
    otherLabel: String,
    favKeys: Set<String>,
): Pair<List<Channel>, List<Row>> {
    val pred: ((Int) -> Boolean)? = groupName?.let { g -> { j -> idx.groupAt(j) == g } }
    // Non-empty terms take precedence over every category; cat 1 selects by recent keys, and cat 2
    // keeps only favourite keys.
    val hit = when {
        terms.isNotEmpty() -> idx.select(terms, hide)
        cat == 1 -> idx.selectKeys(recents, hide)
        cat == 2 -> idx.select(terms, hide) { j -> idx.keyAt(j) in favKeys }
        pred != null -> idx.select(terms, hide, pred)
        else -> idx.select(terms, hide)
    }
    var list = hit.map { idx.items[it] }
    val mixedOrder = terms.isEmpty() && cat == 0
    if (sort) {
        val lower = list.map { it to it.name.lowercase() }
        // With mixedOrder, channels sort by group first, and a null group sorts as an empty
        // string.
        list = if (mixedOrder) lower.sortedWith(compareBy({ it.first.group ?: "" }, { it.second })).map { it.first }
        else lower.sortedBy { it.second }.map { it.first }
    }
    // The search header is passed only while terms are present; otherwise it is null.
    return list to buildRows(list, mixedOrder, searchHeader.takeIf { terms.isNotEmpty() }, otherLabel)
}
