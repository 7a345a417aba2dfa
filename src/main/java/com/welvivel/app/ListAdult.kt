package com.welvivel.app

import java.util.concurrent.ConcurrentHashMap

/**
 * 18+ list: pure rules without Android/Compose.
 *
 * Two signs; either one being "yes" makes a channel 18+:
 *   1. the provider flag, which comes as a number (0/1), as a string
 *      ("1"/"true"), and as a boolean;
 *   2. the category name contains xxx / adult / 18+ / porn.
 */
object ListAdult {

    /**
     * With word boundaries, "XXXL" and "18 +1" do not match. "porn" has only a leading boundary,
     * so "Pornhouse" matches. "Adults", "18+", "+18" and "18 plus" also match.
     */
    private val CATEGORY = Regex("(?i)(\\bxxx\\b|\\badults?\\b|\\bporn|\\b18\\s*\\+|\\+\\s*18\\b|\\b18\\s*plus\\b)")

    /** Results of checking category names, so the regex is not run again. */
    private val categoryMemo = ConcurrentHashMap<String, Boolean>()

    /** Parse the 18+ flag from any of the provider's formats. */
    fun flag(value: Any?): Boolean = when (value) {
        is Boolean -> value
        is Number -> value.toInt() == 1
        is String -> value.trim().let { it == "1" || it.equals("true", ignoreCase = true) }
        else -> false
    }

    /** The category hints at adult content. */
    fun isAdultCategory(name: String?): Boolean {
        if (name.isNullOrBlank()) return false
        // The cache is keyed by the raw name and never cleared, so it holds one entry per distinct
        // category name.
        return categoryMemo.getOrPut(name) { CATEGORY.containsMatchIn(name) }
    }

    /** Classification result: provider flag or category. */
    fun isAdult(flag: Boolean, group: String?): Boolean = flag || isAdultCategory(group)
}
