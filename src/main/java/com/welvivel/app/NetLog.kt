package com.welvivel.app

object NetLog {
    /** Vanaf deze duur geldt een antwoord als traag. */
    const val TRAAG_MS = 1_500L

    /** De melding voor een traag of leeg antwoord, of null voor gezonde antwoorden. */
    fun regel(duurMs: Long, lengte: Int, url: String): String? = when {
        // Slowness is checked first, so a slow empty answer is reported as slow; exactly 1500 ms
        // counts as slow.
        duurMs >= TRAAG_MS -> "Traag: $url -> $lengte tekens in ${duurMs}ms"
        lengte == 0 -> "Leeg antwoord: $url in ${duurMs}ms"
        else -> null
    }
}
