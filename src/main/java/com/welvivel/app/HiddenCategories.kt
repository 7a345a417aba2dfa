package com.welvivel.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-section list of the categories ("groups") that the user has hidden.
 * Stored as a StringSet of group names.
 *
 * The name of each group seen, with its number of items, is stored separately
 * ([rememberGroups] / [knownGroups]).
 */
object HiddenCategories {

    enum class Section(val key: String) {
        LIVE("live"), VOD("vod"), SERIES("series"),
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** Set of hidden categories in the section. */
    fun get(context: Context, section: Section): Set<String> =
        prefs(context).getStringSet("hidden_cat_${section.key}", null)
            ?.toSet().orEmpty()

    /**
     * The set is copied before being stored, so later changes to the caller's set do not reach
     * what the editor writes.
     */
    fun set(context: Context, section: Section, hidden: Set<String>) {
        prefs(context).edit()
            .putStringSet("hidden_cat_${section.key}", HashSet(hidden))
            .apply()
    }

    /**
     * Adding a group already hidden leaves the stored set unchanged, and show does nothing for a
     * group that is not hidden.
     */
    fun hide(context: Context, section: Section, group: String) =
        set(context, section, get(context, section) + group)

    fun show(context: Context, section: Section, group: String) =
        set(context, section, get(context, section) - group)

    /**
     * Stores the list of categories of this section and the number of items in each
     * one, as JSON.
     */
    fun rememberGroups(
        context: Context,
        section: Section,
        groups: List<String>,
        counts: Map<String, Int>,
    ) {
        val arr = JSONArray()
        groups.forEach {
            // Groups missing from counts are stored with count 0. The array keeps the order of
            // groups, duplicates included.
            arr.put(JSONObject().put("n", it).put("c", counts[it] ?: 0))
        }
        val json = arr.toString()
        // Writes only when the content has changed.
        val p = prefs(context)
        // The serialized text is compared as a whole, so the same groups in a different order
        // still count as a change.
        if (p.getString("known_cat_${section.key}", null) != json) {
            p.edit().putString("known_cat_${section.key}", json).apply()
        }
    }

    /**
     * Known categories of this section with their number of items — empty if
     * nothing was stored or if the stored JSON cannot be read.
     */
    fun knownGroups(context: Context, section: Section): List<Pair<String, Int>> =
        runCatching {
            // The "[]" default gives an empty list when nothing has been stored for the section.
            val arr = JSONArray(prefs(context).getString("known_cat_${section.key}", "[]"))
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // A missing "c" reads as 0, but a missing "n" throws and runCatching turns the
                // whole result into an empty list.
                o.getString("n") to o.optInt("c")
            }
        }.getOrDefault(emptyList())

    // Country markers in the group name.
    //
    // `|BR| Filmes` · `| PLU | INFANTIS`
    private val PIPE_TAG = Regex("""^\|\s*([A-Za-z0-9]{2,4})\s*\|""")
    // `VOD - FR - Animes` · `SRS - USA SERIES` · `MOVIES - UK`
    private val VOD_PREFIX = Regex("""(?i)^(VOD|SRS|SERIES|SERIE|MOVIES?|FILMS?)\s*[-:|]\s*""")
    // `FR - Novidades`
    private val DASH_TAG = Regex("""^([A-Za-z]{2,3})\s*[-:|]\s+""")
    // tag at the end: `... [USA]` · `... (UK)`
    private val BRACKET_TAG = Regex("""[\[(]\s*([A-Za-z]{2,3})\s*[\])]\s*$""")

    /** Country (2-4 character code, upper case) that the group name carries, or null. */
    fun regionOf(group: String?): String? {
        if (group.isNullOrBlank()) return null
        val g = group.trim()
        // The pipe tag is checked on the raw name, before any VOD prefix is removed.
        PIPE_TAG.find(g)?.let { return it.groupValues[1].uppercase() }
        // Example: "VOD - FR - Animes" becomes "FR - Animes", which DASH_TAG then reads as "FR".
        val rest = VOD_PREFIX.replace(g, "")
        DASH_TAG.find(rest)?.let { return it.groupValues[1].uppercase() }
        // Example: "Filmes [USA]" gives "USA".
        BRACKET_TAG.find(rest)?.let { return it.groupValues[1].uppercase() }
        return null
    }

    /**
     * Countries present in the list, with the number of categories for each,
     * sorted by most common (tie: alphabetical order of the code).
     *
     * Only codes that appear in 2 or more categories are included.
     */
    fun regions(groups: List<String>): List<Pair<String, Int>> =
        groups.mapNotNull { regionOf(it) }
            .groupingBy { it }.eachCount()
            .filterValues { it >= 2 }
            .toList()
            .sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { it.first })
}
