package com.welvivel.app

/**
 * Relevantie-scoring voor zoekresultaten op de titelsleutel t.o.v. de zoektermen
 * (lager = relevanter):
 *  - 0 de sleutel begint met de hele frase of met de eerste term;
 *  - 1 een woord in de sleutel begint met de eerste term;
 *  - 2 overig.
 */
object SearchRank {

    /** Geeft de score van een titelsleutel voor de gegeven termen (lager = relevanter). */
    fun score(key: String, terms: List<String>): Int {
        if (terms.isEmpty()) return 2
        // Terms are joined with single spaces. Example: ["de","bron"] scores 0 for the key "de
        // bronnen".
        if (key.startsWith(terms.joinToString(" "))) return 0   // hele frase als voorvoegsel.
        val t = terms[0]
        if (key.startsWith(t)) return 0                         // eerste term als voorvoegsel.
        // Example: t "nieuws" in "het nieuws" sits at index 4 after a space, giving 1. "naal" in
        // "journaal" follows 'r', giving 2.
        var i = key.indexOf(t)                                  // eerste term ergens aan een woordbegin?
        while (i >= 0) {
            if (i == 0) return 1
            if (!key[i - 1].isLetterOrDigit()) return 1         // vorig teken is geen letter of cijfer.
            // Searching from i + 1 also finds overlapping later matches.
            i = key.indexOf(t, i + 1)
        }
        return 2
    }

    /**
     * Rangschikt [positions] op score: eerst 0, dan 1, dan 2. De sortering is stabiel, dus binnen
     * een score blijft de oorspronkelijke volgorde behouden.
     */
    fun rank(positions: List<Int>, keyAt: (Int) -> String, terms: List<String>): List<Int> =
        positions.sortedBy { score(keyAt(it), terms) }
}
