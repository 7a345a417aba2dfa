/*
 * Plain JVM checks of the filter and sort rules. ListIndex holds four channels,
 * scheduleFilterItems picks from it, and MediaSort and MediaSortMode.initial decide order. pick
 * runs the suspending filter under runBlocking and maps the results to names.
 */
package com.welvivel.app

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** The film/series lists' filter and sort rules. */
class MediaRulesTest {
    /**
     * The selectors give name, group, adult flag and key. The key is the url, so favourites and
     * recent lists are given as urls.
     */
    private val idx = ListIndex(
        listOf(Channel("Alpha", "a", "G1"), Channel("Beta", "b", "G2"), Channel("Gamma", "c", "G1", adult = true), Channel("Delta", "d", "G2")),
        { it.name }, { it.group }, { it.adult }, { it.url },
    )

    /**
     * cat 0, 1 and 2 are used here as all, favourites and recent. The true flag keeps the adult
     * Gamma out throughout.
     */
    private fun pick(cat: Int = 0, terms: List<String> = emptyList(), group: String? = null,
                     recent: List<String> = emptyList(), fav: Set<String> = emptySet()) =
        runBlocking { scheduleFilterItems(terms, idx, true, cat, recent, group, fav) }.map { it.name }

    @Test fun categoriesFavoritesRecentGroupsSearchAndHiddenGroups() {
        assertEquals(listOf("Beta"), pick(cat = 1, fav = setOf("b", "c")))            // adult stays hidden
        // Recent keeps the first-seen order and drops the unknown x and the repeated d, so [d, x,
        // a, d] gives Delta, Alpha.
        assertEquals(listOf("Delta", "Alpha"), pick(cat = 2, recent = listOf("d", "x", "a", "d")))
        assertEquals(listOf("Beta", "Delta"), pick(group = "G2"))
        assertEquals(listOf("Delta"), pick(cat = 1, terms = listOf("delta"), fav = setOf("b"))) // search wins
        idx.hiddenGroups = setOf("G2")
        assertEquals(listOf("Alpha"), pick())
    }

    @Test fun sortModesPutMissingValuesLast() {
        val f = listOf(
            MediaSortFields("b", added = 5, id = 1, rating = 7.0),
            MediaSortFields("a", added = 5, id = 2, year = 2020),
            MediaSortFields("c", id = 3, year = 2021, rating = 0.0),
        )
        // a and b share added=5 and a has the higher id, so index 1 comes first. c, with no added
        // value, comes last.
        assertEquals(listOf(1, 0, 2), MediaSort.order(f, MediaSortMode.ADDED).toList())  // same date: higher id first
        assertEquals(listOf(1, 0, 2), MediaSort.order(f, MediaSortMode.AZ).toList())
        // Newest year first: c has 2021, a has 2020, and b has none, so it comes last.
        assertEquals(listOf(2, 1, 0), MediaSort.order(f, MediaSortMode.YEAR).toList())
        assertEquals(listOf(0, 2, 1), MediaSort.order(f, MediaSortMode.RATING).toList()) // unrated after 0.0
        assertEquals(MediaSortMode.YEAR, MediaSortMode.initial("year", true))
        // An unknown saved mode with true falls back to AZ, while null with false gives ADDED.
        assertEquals(MediaSortMode.AZ, MediaSortMode.initial("bogus", true))
        assertEquals(MediaSortMode.ADDED, MediaSortMode.initial(null, false))
    }
}
