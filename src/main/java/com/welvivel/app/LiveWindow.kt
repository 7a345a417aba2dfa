package com.welvivel.app

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max

/**
 * Het lokale live-venster (puur, unit-testbaar):
 *
 *  1. **De claim** — elk nieuw segment dat de poller aanbiedt, wordt direct een *pending*-item, in
 *     panel-volgorde.
 *  2. **Publicatie** — alleen items aan de kop van de wachtrij die *ready* zijn, gaan de gepubliceerde
 *     playlist in. Een mislukt item aan de kop valt weg; het volgende gepubliceerde segment krijgt dan
 *     een discontinuity-grens.
 *  3. **Afbrokkelen** — het gepubliceerde venster houdt hoogstens [keep] segmenten; wat eruit valt,
 *     gaat naar [trash] en verhoogt zo nodig `EXT-X-DISCONTINUITY-SEQUENCE`.
 *
 * `MEDIA-SEQUENCE` = local-seq van het eerste gepubliceerde segment, anders de volgende local-seq.
 */
class LiveWindow(
    private val startLagS: Double = LiveEngine.START_LAG_S,
    private val keep: Int = 22,
    /** Wallclock voor `EXT-X-PROGRAM-DATE-TIME`. In tests te vervangen. */
    private val wallNow: () -> Long = { System.currentTimeMillis() },
) {
    enum class State { PENDING, READY, FAILED }

    /** Eén geclaimd segment in de wachtrij; de downloader vult [file]/[bytes]/[state]. */
    class Entry(
        val key: Long,
        val panelSeq: Long,
        val durationS: Double,
        var url: String,
        var discBefore: Boolean,
    ) {
        var state = State.PENDING
        var file: String? = null
        var bytes = 0L
        var deadAt = 0L
        var deadUrl: String? = null
        var attempts = 0
    }

    class Published(val localSeq: Long, val durationS: Double, val file: String, val disc: Boolean, val bytes: Long, val pdtMs: Long)

    private val pending = ArrayList<Entry>()
    /** Tot-nu-toe gepubliceerd venster, in volgorde; `first().localSeq` = EXT-X-MEDIA-SEQUENCE. */
    private val published = ArrayDeque<Published>()
    private var nextKey = 1L
    private var lastPanelSeq = -1L
    private var nextLocal = 0L
    private var discNext = false
    private var discSeq = 0L
    private var pdtNext = -1L

    /** Target duration van de laatst aangeboden panel-playlist (minimaal 1). */
    var targetDurationS: Int = 10
        private set

    companion object {
        /** Ondergrens voor EXT-X-TARGETDURATION van de lokale playlist. */
        const val LOCAL_TARGET_DURATION_S = 30
        private val PDT_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).withZone(ZoneOffset.UTC)
    }

    /** Laatst waargenomen panel-media-sequence (-1 vóór de eerste aanbieding). */
    var panelFirstSeq: Long = -1L
        private set

    val pendingCount: Int get() = pending.size
    val publishedCount: Int get() = published.size
    val lastLocalSeq: Long get() = published.lastOrNull()?.localSeq ?: -1
    val firstLocalSeq: Long get() = published.firstOrNull()?.localSeq ?: -1

    /**
     * Verwerkt één poll-resultaat: claimt verse segmenten als pending-items en geeft die terug voor
     * de downloader. Overlap (seq ≤ laatst gezien) wijzigt alleen de url van nog-pending items;
     * rewind/gap start het venster opnieuw aan de head.
     */
    fun offer(pl: LiveHls.Playlist): List<Entry> {
        if (pl.segments.isEmpty()) return emptyList()
        targetDurationS = max(pl.targetDurationS, 1)
        panelFirstSeq = pl.mediaSequence
        val last = pl.lastSeq
        val fresh = ArrayList<Entry>()
        // Up to three segments backwards still counts as overlap. With lastPanelSeq 100, a head of
        // 97 is tolerated and a head of 96 restarts the window.
        val rewind = lastPanelSeq >= 0 && last < lastPanelSeq - 3 // kleine backward-oscillatie tolereren
        // A first sequence beyond lastPanelSeq + 1 means segments were skipped that were never
        // claimed, so the window restarts instead of leaving a hole.
        val gap = lastPanelSeq >= 0 && pl.mediaSequence > lastPanelSeq + 1
        if (lastPanelSeq < 0 || rewind || gap) {
            if (rewind || gap) {
                // Panel startte opnieuw: het venster start aan de head. Alles wat nog niet gepubliceerd
                // is, gaat de prullenbak in; published blijft staan en krijgt een discontinuity-grens.
                pending.forEach { it.file?.let(trash::add) }
                pending.clear()
                // A boundary is only needed if something is already published; an empty playlist
                // has nothing to be discontinuous with.
                discNext = discNext || published.isNotEmpty()
            }
            val start = startIndex(pl.segments)
            for (i in start until pl.segments.size) {
                val s = pl.segments[i]
                // The first claimed segment after a (re)start gets its boundary through discNext,
                // so its own panel flag is ignored here.
                fresh.add(newEntry(s, disc = s.discontinuity && i > start))
            }
        } else {
            for (s in pl.segments) {
                if (s.seq > lastPanelSeq) fresh.add(newEntry(s, disc = s.discontinuity))
                else pending.firstOrNull { it.panelSeq == s.seq && it.state == State.PENDING }?.let { it.url = s.url }
            }
        }
        pending.addAll(fresh)
        // After a restart the lower head is adopted; otherwise max keeps a small backward
        // oscillation from moving the mark back.
        lastPanelSeq = if (rewind || gap || lastPanelSeq < 0) last else max(lastPanelSeq, last)
        return fresh
    }

    private fun newEntry(s: LiveHls.Segment, disc: Boolean) =
        Entry(nextKey++, s.seq, s.durationS, s.url, disc)

    /** Index van het eerste segment zodat minstens [startLagS] seconden tot de head liggen (of 0). */
    private fun startIndex(segs: List<LiveHls.Segment>): Int {
        // Walks back from the head summing durations; index 0 is never added. With 6 s segments
        // and startLagS 60 the loop stops ten segments before the end; with too little content it
        // returns 0.
        var i = segs.size - 1
        var back = 0.0
        while (i > 0) {
            back += segs[i].durationS
            if (back >= startLagS) break
            i--
        }
        return i
    }

    /** True zolang [e] nog in de wachtrij staat. */
    fun isPending(e: Entry): Boolean = pending.any { it === e }

    /** Het eerste item dat nog pending is, in panel-volgorde. */
    fun nextToDownload(): Entry? = pending.firstOrNull { it.state == State.PENDING }

    // Publication only proceeds from the head of the queue, so a segment that is ready out of
    // order waits until everything before it is ready or failed.
    fun markReady(e: Entry, file: String, bytes: Long) { e.state = State.READY; e.file = file; e.bytes = bytes; publish() }

    /** Permanent mislukt: een eventueel bestand gaat de prullenbak in. */
    fun markFailed(e: Entry) { e.state = State.FAILED; e.file?.let(trash::add); publish() }

    /** True als [e] al vóór het huidige panel-venster ligt. */
    fun agedOut(e: Entry): Boolean = panelFirstSeq >= 0 && e.panelSeq < panelFirstSeq

    private fun publish() {
        while (pending.isNotEmpty()) {
            val head = pending.first()
            when (head.state) {
                State.PENDING -> return
                // A failed head is dropped without a file, so the next published segment must
                // carry a boundary.
                State.FAILED -> { pending.removeAt(0); if (published.isNotEmpty()) discNext = true }
                State.READY -> {
                    pending.removeAt(0)
                    // The first published segment never carries a boundary, because there is
                    // nothing before it.
                    val disc = (head.discBefore || discNext) && published.isNotEmpty()
                    discNext = false
                    // PDT is taken from the wallclock only once, startLagS back. After that it
                    // advances only by segment durations (6.0 s → +6000 ms), so consecutive PDTs
                    // always join up.
                    if (pdtNext < 0) pdtNext = wallNow() - (startLagS * 1000).toLong()
                    val pdt = pdtNext
                    pdtNext += (head.durationS * 1000).toLong()
                    // READY is only set by markReady, which fills file in the same call.
                    published.addLast(Published(nextLocal++, head.durationS, head.file!!, disc, head.bytes, pdt))
                    while (published.size > keep) {
                        val old = published.removeFirst()
                        // The new first segment's boundary is no longer rendered (render skips
                        // index 0), so the discontinuity sequence has to count it.
                        if (published.first().disc) discSeq++
                        trash.add(old.file)
                    }
                }
            }
        }
    }

    /** Bestanden die het venster uit zijn en gewist kunnen worden. */
    val trash = ArrayList<String>()

    /** Verwijdert gepubliceerde segmenten vóór [lastServedLocalSeq]; er blijft er altijd minstens één staan. */
    fun dropUpTo(lastServedLocalSeq: Long) {
        // At least one segment remains, so MEDIA-SEQUENCE and the PDT chain stay anchored.
        while (published.size > 1 && published.first().localSeq < lastServedLocalSeq) {
            val old = published.removeFirst()
            if (published.first().disc) discSeq++
            trash.add(old.file)
        }
    }

    /** Gepubliceerd segment met deze local-seq, of null. */
    fun segment(localSeq: Long): Published? = published.firstOrNull { it.localSeq == localSeq }

    /** Totale duur van de gepubliceerde segmenten na [afterLocalSeq]. */
    fun readyAheadS(afterLocalSeq: Long): Double = published.filter { it.localSeq > afterLocalSeq }.sumOf { it.durationS }

    fun readyBytes(): Long = published.sumOf { it.bytes }

    /** PDT als ISO-8601 UTC met milliseconden. */
    private fun pdt(ms: Long): String = PDT_FORMAT.format(Instant.ofEpochMilli(ms))

    /** Rendert de gepubliceerde playlist. [uriOf] geeft de uri voor een local-seq. */
    fun render(uriOf: (localSeq: Long) -> String): String {
        val sb = StringBuilder("#EXTM3U\n#EXT-X-VERSION:6\n#EXT-X-INDEPENDENT-SEGMENTS\n")
        val maxDur = published.takeIf { it.isNotEmpty() }?.maxOf { it.durationS } ?: targetDurationS.toDouble()
        // The largest of 30, the panel target and the rounded-up longest segment. A 10.2 s segment
        // gives 11, so the floor of 30 still applies.
        sb.append("#EXT-X-TARGETDURATION:").append(max(LOCAL_TARGET_DURATION_S, max(targetDurationS, ceil(maxDur).toInt()))).append('\n')
        sb.append("#EXT-X-SERVER-CONTROL:CAN-BLOCK-RELOAD=YES\n")
        // When empty, nextLocal keeps the sequence from going backwards after the window has
        // drained.
        sb.append("#EXT-X-MEDIA-SEQUENCE:").append(published.firstOrNull()?.localSeq ?: nextLocal).append('\n')
        sb.append("#EXT-X-DISCONTINUITY-SEQUENCE:").append(discSeq).append('\n')
        for ((i, p) in published.withIndex()) {
            if (p.disc && i > 0) sb.append("#EXT-X-DISCONTINUITY\n")
            sb.append("#EXT-X-PROGRAM-DATE-TIME:").append(pdt(p.pdtMs)).append('\n')
            // Locale.ROOT guarantees a decimal point; a Dutch locale would write a comma.
            sb.append("#EXTINF:").append(String.format(Locale.ROOT, "%.3f", p.durationS)).append(",\n")
            sb.append(uriOf(p.localSeq)).append('\n')
        }
        return sb.toString()
    }
}
