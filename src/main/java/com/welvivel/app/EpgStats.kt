package com.welvivel.app

/**
 * Tellertje voor de gids-verzoeken: aantal, uitkomsten, gemiddelde en traagste duur,
 * en de eerste fout, samengevat in één regel.
 */
class EpgStats {

    enum class Uitkomst { OK, LEEG, FOUT }

    private var verzoeken = 0
    private var ok = 0
    private var leeg = 0
    private var fouten = 0
    private var somMs = 0L
    private var traagsteMs = 0L
    private var eersteFout: String? = null

    /**
     * Noteer één afgelopen verzoek. Alleen een positieve duur telt mee in het gemiddelde.
     */
    @Synchronized
    fun note(duurMs: Long, uitkomst: Uitkomst, fout: String? = null) {
        verzoeken++
        when (uitkomst) {
            Uitkomst.OK -> ok++
            Uitkomst.LEEG -> leeg++
            Uitkomst.FOUT -> fouten++
        }
        // A zero or negative duration adds nothing to the sum but still counts as a request.
        if (duurMs > 0) somMs += duurMs
        if (duurMs > traagsteMs) traagsteMs = duurMs
        // Only the first error with a message is kept. A FOUT with null leaves room for a later
        // one.
        if (uitkomst == Uitkomst.FOUT && eersteFout == null) eersteFout = fout
    }

    /** De stand zonder die te wissen. */
    @Synchronized
    fun samenvatting(): String? = bouw()

    /**
     * De samenvatting geven en daarna de tellers wissen.
     */
    @Synchronized
    fun drain(): String? {
        // Built and wiped under one lock, so no note falls between them.
        val uit = bouw()
        wis()
        return uit
    }

    @Synchronized
    fun reset() = wis()

    private fun bouw(): String? {
        if (verzoeken == 0) return null
        // Integer division over all requests. For example, 100 ms and 0 ms give an average of 50.
        val gem = somMs / verzoeken
        return buildString {
            // Only OK results count as "met gids". LEEG and FOUT are listed apart, and only when
            // non-zero.
            append("Epg: $verzoeken verzoeken · $ok met gids")
            if (leeg > 0) append(" · $leeg leeg")
            if (fouten > 0) append(" · $fouten fout")
            append(" · gem $gem ms")
            if (traagsteMs > 0) append(" · traagste $traagsteMs ms")
            eersteFout?.let { append(" · eerste fout: $it") }
        }
    }

    private fun wis() {
        verzoeken = 0
        ok = 0
        leeg = 0
        fouten = 0
        somMs = 0L
        traagsteMs = 0L
        eersteFout = null
    }
}
