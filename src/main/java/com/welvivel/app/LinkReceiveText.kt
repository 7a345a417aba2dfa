package com.welvivel.app

import java.net.URLDecoder
import java.util.Random

/**
 * Puur de tekst rond het ontvangen adres, los van het netwerk.
 */
object LinkReceiveText {

    /** Hoofdletters en cijfers, zonder tekens die op elkaar lijken (I, O, 0, 1). */
    const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    /** Zes willekeurige tekens uit [ALPHABET]. */
    fun token(random: Random): String =
        (1..6).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")

    /**
     * Pak het verstuurde adres uit de tekst, of null als het geen http(s)-adres is.
     */
    fun extract(body: String?, contentType: String?): String? {
        if (body == null) return null
        // Formulierinvoer: alleen het veld "url" telt.
        val ruw = when {
            contentType?.contains("urlencoded", ignoreCase = true) == true ||
                body.trimStart().startsWith("url=", ignoreCase = true) ->
                fieldValue(body, "url") ?: return null
            else -> body
        }
        // Meegeplakte spaties en regeleinden eruit, en de lengte begrenzen.
        val schoon = ruw.trim().filterNot { it.isWhitespace() }.take(4096)
        if (schoon.isEmpty()) return null
        if (!schoon.startsWith("http://", ignoreCase = true) &&
            !schoon.startsWith("https://", ignoreCase = true)
        ) {
            return null
        }
        return schoon
    }

    /** Eén veld uit een www-form-urlencoded lichaam, met %-decodering en `+`-is-spatie. */
    private fun fieldValue(body: String, name: String): String? =
        body.split('&')
            .mapNotNull { deel ->
                val gelijkteken = deel.indexOf('=')
                // Parts without "=", or with an empty name, are dropped.
                if (gelijkteken <= 0) null
                else decode(deel.substring(0, gelijkteken)) to decode(deel.substring(gelijkteken + 1))
            }
            .firstOrNull { it.first == name }
            ?.second

    private fun decode(s: String): String = try {
        URLDecoder.decode(s, "UTF-8")
    } catch (_: Throwable) {
        // A malformed %-escape makes URLDecoder throw, so the undecoded text is kept.
        s
    }
}
