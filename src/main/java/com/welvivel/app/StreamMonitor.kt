package com.welvivel.app

import android.os.SystemClock

/**
 * Houdt per kijkbeurt van een zender bij hoe de stream loopt: hikken, fouten, herstelacties,
 * hartslagen en netwerkoverzichten. Alles gaat naar het logboek.
 *
 * Aan het einde ([finish]) volgt een rapport met het aantal en de duur van de hikken, de fouten
 * per code en de herstelacties.
 *
 * [now] en [wallNow] zijn in te voeren, zodat een ander tijdwerk gebruikt kan worden.
 */
class StreamMonitor(
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
    private val wallNow: () -> Long = { System.currentTimeMillis() },
    private val logInfo: (String) -> Unit = { msg -> AppLog.i(TAG, msg) },
    private val logWarn: (String) -> Unit = { msg -> AppLog.w(TAG, msg) },
    private val logError: (String) -> Unit = { msg -> AppLog.e(TAG, msg) }
) {

    companion object {
        const val TAG = "Stream"

        /** Kortere kijkbeurten zonder hikken of fouten krijgen geen rapport. */
        const val MIN_REPORT_MS = 30_000L

        /** Volgnummer van de kijkbeurten, gedeeld door alle monitors in dit proces. */
        @Volatile
        private var teller = 0
    }

    data class Hik(val atMs: Long, val durationMs: Long)
    data class Fout(val atMs: Long, val code: String, val detail: String? = null)

    var nummer: Int = 0
        private set
    var actief: Boolean = false
        private set

    private var zender: String = ""
    private var bron: String = ""
    private var begonOp: Long = 0L
    private var begonWall: Long = 0L
    private var laatsteEvent: Long = 0L

    private val hikken = ArrayList<Hik>()
    private val fouten = ArrayList<Fout>()
    private var herstelActies: Int = 0
    private var herstelAutomatisch: Int = 0
    private var hikStart: Long = 0L

    /** De kijkbeurt gaat in. Wat er al lag, wist hij. */
    fun begin(zenderNaam: String, bronNaam: String, soort: String, netwerk: String? = null) {
        // The counter is shared across all monitors, and a new number is handed out even if the
        // previous session was never finished.
        nummer = ++teller
        zender = zenderNaam
        bron = bronNaam
        begonOp = now()
        begonWall = wallNow()
        laatsteEvent = begonOp
        hikken.clear()
        fouten.clear()
        herstelActies = 0
        herstelAutomatisch = 0
        // 0 means "no stall open". A stall still open from an earlier session is dropped here and
        // never counted.
        hikStart = 0L
        actief = true
        val extra = if (netwerk.isNullOrBlank()) "" else " · $netwerk"
        logInfo("#$nummer kijkessie gestart: \"$zenderNaam\" · $bronNaam · $soort$extra")
    }

    /** Hoe lang deze kijkbeurt al gaat, of 0 als er geen kijkbeurt loopt. */
    fun kijktijdMs(): Long = if (actief) now() - begonOp else 0L

    /** De stream blijft even stilstaan. De hik telt pas mee bij [hikEinde]. */
    fun hikStart(context: String?) {
        // A second stall start while one is already open is ignored, so the duration is measured
        // from the first start.
        if (!actief || hikStart != 0L) return
        hikStart = now()
        laatsteEvent = hikStart
        val extra = if (context.isNullOrBlank()) "" else " ($context)"
        logWarn("#$nummer hik #${hikken.size + 1} begint$extra")
    }

    /** De stream loopt weer. Wat er voorbij is gelopen, telt mee bij de totalen. */
    fun hikEinde() {
        if (!actief) return
        val hikOpVoorhand = hikStart
        // A stall end without a matching start is ignored.
        if (hikOpVoorhand == 0L) return
        val duur = now() - hikOpVoorhand
        hikStart = 0L
        laatsteEvent = now()
        // The start time is relative to the session start. For example, a session that begins at
        // 10 000 with a stall from 25 000 to 28 500 gives Hik(15 000, 3 500).
        hikken.add(Hik(hikOpVoorhand - begonOp, duur))
        logInfo("#$nummer hik #${hikken.size} voorbij na ${StreamFmt.seconden(duur)} (samen ${StreamFmt.seconden(samenHikMs)})")
    }

    /** Er kwam een fout voorbij. [code] groepeert de fouten in het rapport, [bericht] is de tekst. */
    fun fout(code: String, bericht: String?, detail: String? = null) {
        if (!actief) return
        fouten.add(Fout(now() - begonOp, code, detail))
        laatsteEvent = now()
        val d = if (detail.isNullOrBlank()) "" else " · $detail"
        // Only the first 160 characters of the message are logged, and the detail is logged in
        // full.
        val b = if (bericht.isNullOrBlank()) "" else " · ${bericht.take(160)}"
        logError("#$nummer fout: $code$d$b")
    }

    /** Er is een herstelactie gedaan; [automatisch] als de app die zelf deed. */
    fun herstel(actie: String, automatisch: Boolean) {
        if (!actief) return
        herstelActies++
        if (automatisch) herstelAutomatisch++
        laatsteEvent = now()
        logInfo("#$nummer herstel: $actie")
    }

    /** Iets dat het noteren waard is, maar geen fout. */
    fun gebeurtenis(tekst: String) {
        if (!actief) return
        laatsteEvent = now()
        logInfo("#$nummer $tekst")
    }

    /** Een stand-van-zaken-regel over de lopende kijkbeurt. */
    fun hartslag(
        state: String,
        bufferVooruitMs: Long?,
        framesGedropt: Int?,
        decoderHerstarts: Int?,
        doorvoerBps: Long?,
        liveAfstandMs: Long? = null
    ) {
        if (!actief) return
        laatsteEvent = now()
        val dingen = ArrayList<String>()
        dingen += state
        dingen += "kijktijd ${StreamFmt.duur(now() - begonOp)}"
        if (bufferVooruitMs != null) dingen += "buffer ${StreamFmt.seconden(bufferVooruitMs)} vooruit"
        // A negative distance behind live is left out of the line.
        if (liveAfstandMs != null && liveAfstandMs >= 0) dingen += "${StreamFmt.seconden(liveAfstandMs)} achter live"
        if (framesGedropt != null && framesGedropt > 0) dingen += "frames gedropt $framesGedropt"
        if (decoderHerstarts != null && decoderHerstarts > 0) dingen += "decoder-herstarts $decoderHerstarts"
        if (doorvoerBps != null && doorvoerBps > 0) dingen += StreamFmt.mbps(doorvoerBps)
        if (hikken.isNotEmpty()) dingen += "hikken ${hikken.size}"
        if (fouten.isNotEmpty()) dingen += "fouten ${fouten.size}"
        logInfo("#$nummer hartslag: ${dingen.joinToString(" · ")}")
    }

    /** Netwerkoverzicht over de laatste [vensterS] seconden; een waarschuwing als het traagste verzoek 4 s of langer duurde. */
    fun netwerk(periode: NetMeter.Periode, vensterS: Int) {
        if (!actief) return
        laatsteEvent = now()
        val tekst = buildString {
            append("#$nummer netwerk ($vensterS s): ${periode.verzoeken} verzoeken · ")
            append("${StreamFmt.mb(periode.bytes)} · gem. ${StreamFmt.mbps(periode.gemiddeldBps)}")
            // The slowest request is shown from 2 s upwards but only triggers a warning from 4 s.
            // For example, 3 000 ms is logged as info and includes "traagste", while 4 500 ms is
            // logged as a warning.
            if (periode.traagsteMs >= 2000) append(" · traagste ${StreamFmt.seconden(periode.traagsteMs)}")
        }
        if (periode.traagsteMs >= 4000) logWarn(tekst) else logInfo(tekst)

    }

    /**
     * De kijkbeurt is voorbij, om [reden]. Geeft de rapporttekst om te bewaren terug,
     * of `null` als er geen kijkbeurt liep of de beurt kort en zonder hikken of fouten was.
     */
    fun finish(reden: String, extraRegels: List<String> = emptyList()): String? {
        if (!actief) return null
        // This is cleared first, so any later call, including a second finish, is a no-op and
        // returns null.
        actief = false
        val hikLaatste = hikStart
        // A stall still open at the end is closed at this moment and counts in the report. As a
        // result, a short session that ends while stalled still gets a report.
        if (hikLaatste != 0L) {
            hikken.add(Hik(hikLaatste - begonOp, now() - hikLaatste))
            hikStart = 0L
        }
        val duur = now() - begonOp
        // Een korte kijkbeurt zonder hikken en zonder fouten krijgt geen rapport.
        if (duur < MIN_REPORT_MS && hikken.isEmpty() && fouten.isEmpty()) return null

        val regels = samenvatting(extraRegels)
        logInfo("===== RAPPORT #$nummer · \"$zender\" · $bron · ${StreamFmt.duur(duur)} =====")
        for (r in regels) logInfo("  $r")
        logInfo("===== einde rapport #$nummer · $reden =====")
        return bewaarTekst(duur, regels, reden)
    }

    // This is recomputed from the whole list on every read.
    private val samenHikMs: Long get() = hikken.sumOf { it.durationMs }

    /** Geeft de regels van het rapport terug: hikken, fouten, herstelacties en de extra regels. */
    private fun samenvatting(extraRegels: List<String>): List<String> {
        val regels = ArrayList<String>()
        regels += if (hikken.isEmpty()) {
            "hikken: geen"
        } else {
            // With equal durations, the first stall in the list counts as the longest.
            val langste = hikken.maxByOrNull { it.durationMs }
            val extra = if (langste == null) "" else
                " · langste ${StreamFmt.seconden(langste.durationMs)} (na ${StreamFmt.duur(langste.atMs)})"
            "hikken: ${hikken.size} · samen ${StreamFmt.seconden(samenHikMs)}$extra"
        }
        regels += if (fouten.isEmpty()) {
            "fouten: geen"
        } else {
            // groupBy keeps the order in which codes first appeared, so first() is the earliest
            // error of each code.
            val groepen = fouten.groupBy { it.code }
            "fouten: " + groepen.entries.joinToString(", ") { (code, treffers) ->
                val detail = treffers.mapNotNull { it.detail }.firstOrNull { it.isNotBlank() }
                // For example, three errors with code X are shown as "X ×3", and a single one as
                // "X".
                val aantal = if (treffers.size > 1) " ×${treffers.size}" else ""
                val meer = if (detail == null) "" else " · $detail"
                "$code$aantal (na ${StreamFmt.duur(treffers.first().atMs)})$meer"
            }
        }
        if (herstelActies > 0) {
            val auto = if (herstelAutomatisch > 0) " (waarvan $herstelAutomatisch automatisch)" else ""
            regels += "herstelacties: $herstelActies$auto"
        }
        regels.addAll(extraRegels)
        return regels
    }

    private fun bewaarTekst(duurMs: Long, regels: List<String>, reden: String): String {
        // The saved header uses the wall-clock start time for the date, while the durations come
        // from the monotonic clock.
        val kop = "===== #$nummer · ${StreamFmt.datumTijd(begonWall)} · ${StreamFmt.tussenQuotes(zender)} · " +
            "$bron · ${StreamFmt.duur(duurMs)} ====="
        return kop + "\n" + regels.joinToString("\n") + "\n· einde: $reden\n"
    }
}
