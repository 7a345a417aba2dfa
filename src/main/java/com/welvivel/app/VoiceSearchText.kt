package com.welvivel.app

import java.util.Locale

/**
 * Het Android-vrije deel van zoeken met stem: welk spraakresultaat we gebruiken, en
 * in welke taal de herkenner luistert.
 */
object VoiceSearchText {

    /** Het eerste niet-lege resultaat, getrimd en ingekort tot 100 tekens. */
    fun bestMatch(results: List<String>?): String? =
        results?.firstOrNull { it.isNotBlank() }?.trim()?.take(100)

    /** De taalcode van [locale], of `null` als die leeg of ‘und’ is. */
    fun languageTag(locale: Locale?): String? =
        locale?.toLanguageTag()?.takeIf { it.isNotBlank() && it != "und" }
}
