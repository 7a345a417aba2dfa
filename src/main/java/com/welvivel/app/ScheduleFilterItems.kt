/*
 * Picks the items for one filter pass on the Default dispatcher by asking the ListIndex for
 * positions and mapping them to idx.items.
 */
package com.welvivel.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Selecteert de items voor zoektermen, categorie of groep op de Default-dispatcher. */
internal suspend fun <T> scheduleFilterItems(
    terms: List<String>,
    idx: ListIndex<T>,
    hide: Boolean,
    cat: Int,
    recentKeys: List<String>,
    groupName: String?,
    favKeys: Set<String>,
): List<T> = withContext(Dispatchers.Default) {
    // Search terms take precedence over category and group; category 1 keeps keys in favKeys,
    // category 2 uses recentKeys, and a group name restricts to that group.
    val sel = when {
        terms.isNotEmpty() ->
            idx.select(terms, hide)
        cat == 1 ->
            idx.select(terms, hide) { i -> idx.keyAt(i) in favKeys }
        cat == 2 ->
            idx.selectKeys(recentKeys, hide)
        groupName != null ->
            idx.select(terms, hide) { i -> idx.groupAt(i) == groupName }
        else ->
            idx.select(terms, hide)
    }
    sel.map { idx.items[it] }
}
