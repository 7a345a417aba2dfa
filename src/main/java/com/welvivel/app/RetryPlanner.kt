package com.welvivel.app

/**
 * Pure beleidsregel voor hoe lang gewacht wordt vóór een automatische nieuwe poging na een
 * afspeelfout. [STOP] betekent: niet meer automatisch opnieuw proberen.
 */
object RetryPlanner {

    /** Wachttijden (ms) per opeenvolgende poging — geleidelijk oplopend en naar boven begrensd. */
    private val DELAYS_MS = longArrayOf(500, 1000, 2000, 4000, 7000, 11000, 16000, 22000, 30000)

    /** Teken dat we stoppen met automatisch opnieuw pogen. */
    const val STOP: Long = -1

    /**
     * Wachttijd voor de [attempt]-de opeenvolgende afspeelfout (1-gebaseerd), of
     * [STOP] als we het opgeven. Een lage/onverwachte [attempt] valt terug op de
     * kortste wachttijd; voorbij de laatste poging wordt niet meer opnieuw geprobeerd.
     */
    fun delayMs(attempt: Int): Long {
        // Attempts 0 or below map to index 0 (500 ms). Attempt 9 gives 30000 ms, and attempt 10 or
        // higher gives STOP.
        val i = attempt.coerceAtLeast(1) - 1
        return if (i >= DELAYS_MS.size) STOP else DELAYS_MS[i]
    }
}
