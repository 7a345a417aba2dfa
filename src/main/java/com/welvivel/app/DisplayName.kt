package com.welvivel.app

/**
 * Display-only cleanup of provider-supplied names. Keeps imported labels scannable
 * (decorative tag prefixes, trailing year/status noise) without rewriting the
 * underlying playlist data.
 * Conservative by design: if cleaning would empty the string, the original trimmed
 * string is preserved rather than shown blank.
 */
object DisplayName {

    /**
     * One or more leading tags of 1–12 non-pipe characters each; a longer tag is left in place.
     */
    private val LEADING_PIPE_TAG = Regex("^(\\|[^|]{1,12}\\|\\s*)+")
    /**
     * Matches only a 1900–2099 year in parentheses at the very end, with an optional dash or
     * comma, e.g. "Heat - (1995)" → "Heat".
     */
    private val TRAILING_YEAR = Regex("\\s*[-,]?\\s*\\(\\s*(19|20)\\d{2}\\s*\\)\\s*$")
    // Language/region codes that prefix list names, "FR - ...". Only fires before a `" - "`
    // separator, so titles like "EN-Rolling Stones" are left alone.
    private val LANG_PREFIX =
        Regex("^(EN|NL|DE|FR|ES|IT|PT|PT-BR|BR|TR|AR|PL|RU|BE|UK|US|SE|SW|DK|NO|FI|GR|RO|HU|CZ|HR|RS|AL|KU|FA|IN|HI|LAT|MULTI)\\s+-\\s+")
    // Leading media-kind tag of a category, such as "VOD -" or "SRS:".
    private val CATEGORY_PREFIX = Regex("^(VOD|SRS|SER|SERIES|MOVIE|MOVIES|FILM|FILMS)\\s*[-:|]\\s*", RegexOption.IGNORE_CASE)
    // 2–3 letter uppercase country-code prefix (e.g. "IT- ", "UK: "). A space is required
    // after the separator so a hyphenated word like "PT-Rolling Stones" is left intact.
    private val COUNTRY_PREFIX = Regex("^[A-Z]{2,3}\\s*[-:|]\\s+")
    private val TRAILING_MARK = Regex("\\s*[◉●○•]+\\s*$")  // a run of quality/status bullets

    /**
     * Country/region block prefixing IPTV channel names, anchored at the very start only:
     *  - a leading pipe-delimited tag: "| DE | ZDF" → "ZDF"
     *  - 1+ repeated pipe tags:        "|UK||IT| Sky One" → "Sky One"
     * The surrounding whitespace is trimmed after removal; an empty/blank result falls back
     * to the original trimmed name so we never render a blank row.
     */
    fun channel(name: String): String {
        val cleaned = LEADING_PIPE_TAG.replace(name, "").trim()
        return keepIfEmpty(name, cleaned)
    }

    /**
     * [channel] for the narrower guide grid: additionally strips trailing status bullets
     * ("Sky Cinema ◉") and a leading country-code prefix ("UK: ").
     */
    fun guideChannel(name: String): String {
        // Bullets are removed before the prefix, e.g. "|UK| UK: Sky ◉" → "UK: Sky ◉" → "UK: Sky" →
        // "Sky".
        val stripped = COUNTRY_PREFIX.replace(TRAILING_MARK.replace(channel(name), ""), "").trim()
        return keepIfEmpty(name, stripped)
    }

    /** Display cleanup for movie/series titles: drops leading pipe tags and a language
     *  prefix, then either a *matching* known "(year)" (via [year]) or an *unknown*
     *  trailing one (via [dropYear]), then collapses repeated whitespace. The original
     *  is preserved if that empties it. */
    fun media(name: String, year: Int? = null, dropYear: Boolean = false): String {
        var cleaned = LEADING_PIPE_TAG.replace(name, "").trim()
        // Strip leading language/region codes ("FR - Title" → "Title").
        cleaned = LANG_PREFIX.replace(cleaned, "")
        cleaned = when {
            // An Int renders only as digits and a minus sign, so it adds no regex syntax;
            // unanchored, so "Heat (1995) Remastered" becomes "Heat Remastered".
            year != null ->
                cleaned.replace(Regex("\\s*[-,]?\\s*\\(\\s*$year\\s*\\)"), "")
            // Only used when no year is given.
            dropYear ->
                cleaned.replace(TRAILING_YEAR, "")
            else -> cleaned
        }
        // Collapse double spaces.
        cleaned = cleaned.replace(Regex("\\s{2,}"), " ").trim()
        return keepIfEmpty(name, cleaned)
    }

    /**
     * Reformats an IPTV category/group label for display: drops leading pipe tags and a
     * "VOD"/"SRS" media-kind tag, then, if the label started with a pipe-delimited
     * 2–3-letter country tag, rejoins as "CC · Name" with the code uppercased
     * ("|fr| Movies" → "FR · Movies"). Null or blank input is returned unchanged.
     */
    fun category(group: String?): String? {
        if (group.isNullOrBlank()) return group
        // Read from the raw label before pipe tags are stripped; only a first tag of 2–3 letters
        // counts.
        val country = COUNTRY_TAG.find(group)?.groupValues?.get(1)?.uppercase()
        val base = LEADING_PIPE_TAG.replace(group, "").trim()
        val name = CATEGORY_PREFIX.replace(base, "").trim()
        // With a blank name, keepIfEmpty returns the trimmed original, so "|FR|" stays "|FR|".
        val display = if (country != null && name.isNotBlank()) "$country \u00B7 $name" else name
        return keepIfEmpty(group, display)
    }

    private val COUNTRY_TAG = Regex("^\\|\\s*([A-Za-z]{2,3})\\s*\\|\\s*")

    private fun keepIfEmpty(original: String, cleaned: String) =
        if (cleaned.isBlank()) original.trim() else cleaned
}
