package com.welvivel.app

/**
 * Onthouden vorige zoektermen — een kleine lijst met de meest recente eerst.
 *
 * [push] legt de term vooraan, ontdubbelt case-ongevoelig, laat lege termen weg en begrenst de
 * lengte. Termen korter dan twee tekens worden niet bewaard.
 */
object SearchHistory {

    const val MAX = 8

    /**
     * Legt [query] (getrimd) vooraan [list], case-ongevoelig ontdubbeld, begrensd op [max]. Een te
     * korte query laat de lijst ongewijzigd (op [max] begrensd).
     */
    fun push(list: List<String>, query: String, max: Int = MAX): List<String> {
        val q = query.trim()
        // For a short query the list is only truncated; blank entries stay in that case.
        if (q.length < 2) return list.take(max)
        // Earlier entries in any casing are dropped, so the casing of the new query wins.
        val rest = list.filter { !it.equals(q, ignoreCase = true) && it.isNotBlank() }
        return (listOf(q) + rest).take(max)
    }
}
