package com.welvivel.app

import java.util.Locale

/**
 * VOD-metadata opschonen: jaartal, duur, beoordeling, afbeelding en trailer.
 * Zonder Android-afhankelijkheden.
 */
object VodMeta {

    // Een jaartal tussen haakjes, zoals ‘(2024)’ in VOD-namen.
    private val YEAR_IN_TITLE = Regex("\\((19\\d{2}|20\\d{2})\\)")

    // Een datum aan het begin, zoals ‘2024-03-01 18:23’.
    private val YEAR_AT_START = Regex("^\\s*(19\\d{2}|20\\d{2})(?:\\D|$)")

    // `duration` als `H:MM` of `H:MM:SS`.
    private val CLOCK = Regex("^(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?$")
    /**
     * One to four digits with an optional unit and trailing dot, e.g. '76 min.' or '90'.
     */
    private val MINUTES = Regex("^(\\d{1,4})\\s*(?:min|m|mins|minutes|minuten)?\\.?$", RegexOption.IGNORE_CASE)

    // Een YouTube-ID: zes tot twintig tekens `[A-Za-z0-9_-]`.
    private val YT_ID = Regex("^[A-Za-z0-9_-]{6,20}$")

    /** Jaartal uit de titel, mét haakjes; het laatste telt. `null` als er geen is. */
    fun yearFromTitle(title: String?): Int? {
        if (title.isNullOrBlank()) return null
        // Only the last parenthesised year counts, so '(1999) remake (2021)' gives 2021.
        return YEAR_IN_TITLE.findAll(title).lastOrNull()?.groupValues?.get(1)?.toIntOrNull()
    }

    /** Jaartal aan het begin van een datum (string of getal), of `null`. */
    fun yearFromDate(date: Any?): Int? {
        // Numbers go through toLong, so 2024.0 becomes '2024' and still matches. Digits directly
        // after the year, as in 20240301, give null.
        val s = when (date) {
            is Number -> date.toLong().toString()
            is String -> date
            else -> return null
        }
        return YEAR_AT_START.find(s)?.groupValues?.get(1)?.toIntOrNull()
    }

    /**
     * Jaartal óf `null`. Eerst [explicit], dan [date], beide alleen binnen
     * 1900..2100; anders het jaartal uit de titel.
     */
    fun year(explicit: Any?, title: String?, date: Any? = null): Int? =
        yearFromDate(explicit)?.takeIf { it in 1900..2100 }
            ?: yearFromDate(date)?.takeIf { it in 1900..2100 }
            ?: yearFromTitle(title)

    /** Een getal uit een `Number` of een string (komma als decimaalteken mag). */
    fun number(v: Any?): Double? =
        when (v) {
            is Number -> v.toDouble()
            is String -> v.trim().replace(',', '.').toDoubleOrNull()
            else -> null
        }?.takeIf { !it.isNaN() && !it.isInfinite() }

    /**
     * Een beoordeling op een schaal van tien. `rating` is op tien, `rating5` op vijf;
     * `rating` gaat voor. 0 of lager en boven de schaal tellen niet.
     */
    fun rating(rating: Any?, rating5: Any? = null): Double? {
        val tien = number(rating)
        // The ten-point value wins when it lies in (0, 10], so 7.5 stays 7.5.
        if (tien != null && tien > 0 && tien <= 10) return tien
        val vijf = number(rating5)
        // The five-point value is doubled, so 3.5 becomes 7.0.
        if (vijf != null && vijf > 0 && vijf <= 5) return vijf * 2
        return null
    }

    /** Eén cijfer achter de komma, volgens [locale]. */
    fun formatRating(r: Double, locale: Locale = Locale.getDefault()): String =
        String.format(locale, "%.1f", r)

    /**
     * De speelduur in minuten. `durationSecs` gaat voor, dan `duration` als klok,
     * dan `runtimeMinutes`, en als laatste `duration` als kaal aantal minuten.
     */
    fun durationMinutes(durationSecs: Any?, duration: Any?, runtimeMinutes: Any? = null): Int? {
        // Values under 60 seconds fall through to the other fields. 5430 s is 90.5 min, which
        // rounds to 91.
        number(durationSecs)?.takeIf { it >= 60 }?.let {
            return Math.round(it / 60.0).toInt()
        }
        val text = (duration as? String)?.trim().orEmpty()
        CLOCK.find(text)?.let { m ->
            val h = m.groupValues[1].toInt()
            val min = m.groupValues[2].toInt()
            val sec = m.groupValues[3].toIntOrNull()
            // Seconden vanaf 30 ronden naar boven af.
            val total = h * 60 + min + (if (sec != null && sec >= 30) 1 else 0)
            // A clock of 0:00 gives nothing and falls through to the next source.
            if (total > 0) return total
        }
        // Fractional runtimes are truncated, so 95.9 gives 95. Values below 1 are ignored.
        when (runtimeMinutes) {
            is Number -> runtimeMinutes.toDouble()
            is String -> MINUTES.find(runtimeMinutes.trim())?.groupValues?.get(1)?.toDoubleOrNull()
            else -> null
        }?.takeIf { it >= 1 }?.let { return it.toInt() }
        // `duration` als kaal aantal minuten, bijv. ‘76 min’.
        MINUTES.find(text)?.groupValues?.get(1)?.toIntOrNull()?.takeIf { it > 0 }?.let { return it }
        return null
    }

    /** Een Unix-tijdstempel (string of getal), `null` als hij er geen is of niet positief. */
    fun epoch(v: Any?): Long? =
        when (v) {
            is Number -> v.toLong()
            is String -> v.trim().toLongOrNull()
            else -> null
        }?.takeIf { it > 0 }

    /**
     * Eén afbeelding: soms een string, soms een reeks. Het eerste http(s)-adres, of
     * `null` als het geen adres is.
     */
    fun firstImage(v: Any?): String? {
        val candidate = when (v) {
            is org.json.JSONArray -> (0 until v.length())
                .map { v.opt(it) }
                .filterIsInstance<String>()
                .map { it.trim() }
                .firstOrNull { it.startsWith("http") }
            is String -> v.trim()
            else -> null
        } ?: return null
        // For an array, the first element starting with 'http' is picked before this check, so a
        // picked 'httpfoo' still gives null.
        return candidate.takeIf { it.startsWith("http://") || it.startsWith("https://") }
    }

    /**
     * Een trailer als YouTube-adres, of `null`. Een volledig adres moet naar YouTube
     * wijzen; een los ID wordt een watch-adres.
     */
    fun trailerUrl(raw: String?): String? {
        val t = raw?.trim().orEmpty()
        // The literal strings '0' and 'null' count as no trailer.
        if (t.isEmpty() || t == "0" || t == "null") return null
        if (t.startsWith("http://") || t.startsWith("https://")) {
            // A full URL passes only if it contains 'youtube.com' or 'youtu.be'. Other hosts give
            // null.
            return t.takeIf { it.contains("youtube.com") || it.contains("youtu.be") }
        }
        // Any other text that is 6 to 20 ID characters is treated as a bare ID.
        if (YT_ID.matches(t)) return "https://www.youtube.com/watch?v=$t"
        return null
    }

    /** Een duur in milliseconden als `m:ss` of `u:mm:ss`. */
    fun clock(ms: Long): String {
        // Negative input clamps to 0. 3725000 ms gives '1:02:05' and 65000 ms gives '1:05'.
        val total = (ms.coerceAtLeast(0L) / 1000).toInt()
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h > 0) String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.ROOT, "%d:%02d", m, s)
    }
}
