package com.welvivel.app

/**
 * Guide filter "Hide adult channels".
 *  - category `XXX` -- \bXXX\b (NOT a bare substring);
 *  - category `18+` / `+18`;
 *  - the word `Adult` -- from a word boundary.
 */
object GuideFilter {
    private val ADULT_CATEGORY =
        Regex("""(?i)(\bxxx\b|\badult|\b18\s*\+|\+\s*18\b)""")

    fun isAdultCategory(name: String?): Boolean {
        if (name.isNullOrBlank()) return false
        return ADULT_CATEGORY.containsMatchIn(name)
    }

    /** Channels to show. Hide only on an EXPLICIT sign: the [Channel.adult] flag or
     * an adult category -- channels with an empty category are NOT dropped. */
    fun visible(channels: List<Channel>, hideAdult: Boolean): List<Channel> {
        if (!hideAdult) return channels
        // A null or blank group never hides a channel; only the flag or a matching group does.
        return channels.filter { !it.adult && !isAdultCategory(it.group) }
    }
}
