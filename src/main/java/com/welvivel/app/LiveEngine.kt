package com.welvivel.app

import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Motor voor live streams: ververst de playlist van het paneel periodiek en
 * haalt nieuwe segmenten één voor één binnen naar bestanden in [dir]. Lezers
 * krijgen een lokale playlist ([playlist]) en de segmentbestanden ([segmentFile]).
 *
 * Alle HTTP loopt via [Http] en alle tijd via [clock].
 *
 * Vergrendeling: alle toestand staat onder [lock]; netwerkverzoeken gaan één
 * tegelijk onder [netLock]. [sleep] wacht op [lock] en mist daarom geen wake;
 * de downloader slaapt steeds kort, zodat hij ook los van een notify weer bijkomt.
 */
class LiveEngine(
    val id: Int,
    val sourceUrl: String,
    private val dir: File,
    private val http: Http,
    private val clock: () -> Long,
    private val log: (String) -> Unit = {},
    private val warn: (String) -> Unit = {},
    startLagS: Double = START_LAG_S,
) {
    /** Eén HTTP-resultaat (code 0 bij een netwerkfout). */
    class Resp(
        val code: Int,
        val location: String?,
        val body: ByteArray?,
        val bytes: Long,
        val ms: Long,
        val error: String? = null,
    )

    /**
     * Alle uitgaande HTTP. [get] volgt geen omleidingen (de engine regelt de
     * hops zelf); [download] schrijft rechtstreeks naar een bestand.
     */
    interface Http {
        fun get(url: String, maxBytes: Int): Resp
        fun download(url: String, out: File): Resp
        fun abortAll()
    }

    class EngineException(val httpCode: Int?, message: String) : IOException(message)

    data class Status(
        val readyAheadS: Double,
        val pending: Int,
        val sinceOkMs: Long,
        val failStreak: Int,
        val lastFailure: String?,
        val lastFailureCode: Int?,
        val everOk: Boolean,
        val fatal: Boolean,
    )

    private val lock = Object()
    /** Eén verzoek tegelijk naar het paneel: poll, variant-fetch en
     *  segmentdownload nooit parallel. */
    private val netLock = Object()
    private val window = LiveWindow(startLagS)
    // The nonce URL is built once, at construction, and reused on every poll.
    private val nonceUrl = PlayerLogic.verseStreamUrl(sourceUrl, clock())

    @Volatile private var running = true
    private var poller: Thread? = null
    private var downloader: Thread? = null
    private val startedAt = clock()

    private var firstReadyAt = 0L
    private var lastNewSegmentAt = 0L
    private var lastPlaylistOkAt = 0L
    private var everOk = false
    private var failStreak = 0
    private var failStreakSince = 0L
    private var lastFailure: String? = null
    private var lastFailureCode: Int? = null
    /** Hoogste segment dat lezers hebben opgevraagd (grens voor opschonen). */
    private var lastServedLocalSeq: Long = -1L
    /** Laatste lees-activiteit (voor de idle-pauze); ook tijdens wachten. */
    private var lastReadAt = clock()
    /** Directe URL na een omleiding van de nonce-URL; kort en één keer
     *  herbruikbaar ([TOKEN_REUSE_MS]). */
    @Volatile private var token: String? = null
    @Volatile private var tokenAt = 0L
    private val pollCodes = HashMap<String, Int>()
    private var nPolls = 0
    private var nPollFails = 0
    private var nSegs = 0
    private var nSegFails = 0
    private var nGaps = 0
    private var nNetSwitch = 0
    private var segMs = 0L
    private var segBytes = 0L
    /** Fatale fout (stream bestaat niet): lezers krijgen deze. */
    private var fatal: EngineException? = null
    /** Wekt de polllus uit [sleep]. */
    @Volatile private var wake = false

    fun start() {
        dir.mkdirs()
        // The threads are daemon threads, so a missed stop() does not keep the process alive.
        poller = Thread({ pollLoop() }, "live-poll-$id").apply { isDaemon = true; start() }
        downloader = Thread({ downloadLoop() }, "live-dl-$id").apply { isDaemon = true; start() }
    }

    fun stop() {
        running = false
        http.abortAll()
        poller?.interrupt()
        downloader?.interrupt()
        synchronized(lock) { lock.notifyAll() }
        dir.listFiles()?.forEach { it.delete() }
        dir.delete()
    }

    val isRunning get() = running

    /** Netwerkwissel tijdens het kijken: token weg, open verbindingen
     *  afgebroken, polllus direct gewekt. */
    fun onNetworkChanged(what: String) {
        synchronized(lock) {
            nNetSwitch++
            token = null
            wake = true
            lock.notifyAll()
        }
        log("Motor #$id: netwerk gewisseld ($what); verbindingen vernieuwd")
        // Connections are aborted outside lock, so a download that is blocked while holding
        // netLock cannot hold up this call.
        http.abortAll()
    }

    // --- Verversen -------------------------------------------------------------

    private fun pollLoop() {
        while (running) {
            val sleepMs = try {
                if (idle()) IDLE_POLL_MS else pollOnce()
            } catch (e: Throwable) {
                // stop() aborts open connections, so an exception after stop() is expected and is
                // not logged.
                if (!running) return // stop() abortte de open verbinding
                warn("Motor #$id: verversen mislukt: ${e.javaClass.simpleName}")
                POLL_RETRY_MS
            }
            sleep(sleepMs)
        }
    }

    /** Geen lees-activiteit meer: polling pauzeren. De pauze eindigt zodra een
     *  lezer terugkomt ([playlist] en [reattach] wekken). */
    private fun idle(): Boolean = synchronized(lock) { clock() - lastReadAt > IDLE_AFTER_MS }

    private fun sleep(ms: Long) {
        synchronized(lock) {
            val deadline = clock() + ms
            while (running && !wake) {
                val left = deadline - clock()
                if (left <= 0) break
                try {
                    lock.wait(left)
                } catch (e: InterruptedException) {
                    return
                }
            }
            // The flag is cleared even after a timeout, so one wake shortens at most one sleep.
            wake = false
        }
    }

    /**
     * Eén verversronde (zonder slaap). Geeft de wachttijd tot de volgende
     * ronde terug.
     */
    fun pollOnce(): Long {
        val r = fetchPlaylist()
        val now = clock()
        synchronized(lock) {
            nPolls++
            val playlist = r.playlist
            if (playlist == null) {
                nPollFails++
                val what = if (r.code != null) "HTTP ${r.code}" else (r.error ?: "fout")
                pollCodes[what] = (pollCodes[what] ?: 0) + 1
                // failStreakSince marks the first failure of a streak, so the recovery log shows
                // the whole length of the outage.
                if (failStreak == 0) failStreakSince = now
                failStreak++
                lastFailure = what
                lastFailureCode = r.code
                if (failStreak == 3) warn("Motor #$id: paneel antwoordt niet ($what); blijft opnieuw proberen")
                // A missing stream becomes fatal only if no poll has ever succeeded and 3 failures
                // have come in a row. Once everOk is set, these codes are retried forever.
                if (r.code == 404 || r.code == 405 || r.code == 410) {
                    if (!everOk && failStreak >= 3) {
                        fatal = EngineException(r.code, "stream bestaat niet (HTTP ${r.code})")
                        lock.notifyAll()
                    }
                }
                return when {
                    // Code 458 gets the shortest retry interval, 700 ms. Other failures wait 1500
                    // ms for the first 5 in a row and 3000 ms from the 6th on.
                    r.code == 458 -> POLL_REFUSED_RETRY_MS
                    failStreak < 6 -> POLL_RETRY_MS
                    else -> POLL_SLOW_RETRY_MS
                }
            }
            if (failStreak >= 3) {
                log("Motor #$id: paneel weer bereikbaar na ${(now - failStreakSince) / 1000} s ($failStreak× $lastFailure)")
            }
            failStreak = 0
            everOk = true
            lastPlaylistOkAt = now

            val prevSeq = window.lastLocalSeq
            val fresh = window.offer(playlist)
            if (fresh.isNotEmpty()) {
                lastNewSegmentAt = now
                // A discontinuity in the very first batch is not counted. A gap needs earlier
                // segments to jump from.
                if (prevSeq >= 0 && fresh.first().discBefore) nGaps++
                lock.notifyAll()
            }
            // This runs after every successful poll, so segments that fell behind the window are
            // dropped even while the downloader is stuck on a download.
            failAgedOut()
            return if (fresh.isNotEmpty()) POLL_AFTER_NEW_MS else POLL_MS
        }
    }

    /** Segmenten die te oud zijn om nog te halen: met waarschuwing opgeven. */
    private fun failAgedOut() {
        var seg = window.nextToDownload()
        while (seg != null && window.agedOut(seg)) {
            nSegFails++
            warn("Motor #$id: segment ${seg.panelSeq} niet meer te halen; overgeslagen")
            window.markFailed(seg)
            seg = window.nextToDownload()
        }
        cleanTrash()
    }

    private fun fetchPlaylist(): Fetch {
        synchronized(netLock) {
            val now = clock()
            // Directe URL van een eerdere omleiding: eerst die proberen. Het token
            // is na deze poging verbruikt; daarna weer via de nonce-URL.
            val cached = token
            // The token is used once and only within TOKEN_REUSE_MS of the redirect. It is cleared
            // after the attempt whatever the result, and a failure falls through to the nonce URL.
            if (cached != null && now - tokenAt < TOKEN_REUSE_MS) {
                val r = http.get(cached, PLAYLIST_MAX_BYTES)
                token = null
                val body = r.body
                if (r.code == 200 && body != null) {
                    parseOk(body, cached)?.let { return Fetch(it, 200, null) }
                }
            }
            var url = nonceUrl
            var r = http.get(url, PLAYLIST_MAX_BYTES)
            var hops = 0
            // Follow at most 4 redirects. After that r is still a 3xx response, which is then
            // reported as an HTTP failure with that code.
            while (r.code in 300..399 && r.location != null && hops < 4) {
                url = LiveHls.resolve(url, r.location!!)
                r = http.get(url, PLAYLIST_MAX_BYTES)
                hops++
            }
            val body = r.body
            if (r.code != 200 || body == null) {
                // Code 0 (network error) is reported as a null code, so the callers show
                // "netwerkfout" instead of "HTTP 0".
                return Fetch(null, r.code.takeIf { it > 0 },
                    if (r.code == 0) "netwerkfout${r.error?.let { " ($it)" } ?: ""}" else null)
            }
            // Only a URL reached through a redirect is kept as a token. The nonce URL itself is
            // requested again on every round.
            if (hops > 0) {
                token = url
                tokenAt = clock()
            }
            val parsed = parseOk(body, url) ?: return Fetch(null, null, "geen playlist")
            var master = parsed
            // Masterplaylist: de variantplaylist ophalen.
            val variant = parsed.variantUrl
            if (variant != null) {
                val vr = http.get(variant, PLAYLIST_MAX_BYTES)
                val vb = vr.body
                if (vr.code != 200 || vb == null) {
                    return Fetch(null, vr.code.takeIf { it > 0 }, "variant")
                }
                master = parseOk(vb, variant) ?: return Fetch(null, null, "geen playlist")
            }
            return Fetch(master, 200, null)
        }
    }

    private fun parseOk(body: ByteArray, base: String): LiveHls.Playlist? {
        // The body is decoded with the platform default charset. A leading BOM and whitespace are
        // stripped so the #EXTM3U check still matches.
        val text = String(body).trimStart('\uFEFF', ' ', '\r', '\n')
        if (!text.startsWith("#EXTM3U")) return null
        val pl = LiveHls.parse(text, base)
        // A playlist with no segments and no variant counts as a failure, not as an empty success.
        if (pl.segments.isEmpty() && pl.variantUrl == null) return null
        return pl
    }

    /** Eén fetch: de playlist, of de reden waarom niet. */
    private class Fetch(val playlist: LiveHls.Playlist?, val code: Int?, val error: String?)

    // --- Segmentdownloads -------------------------------------------------------

    /** Haalt segmenten één voor één binnen; wacht kort als er niets te doen was. */
    private fun downloadLoop() {
        while (running) {
            val worked = try {
                downloadOnce()
            } catch (e: Throwable) {
                if (!running) return
                warn("Motor #$id: binnenhalen mislukt: ${e.javaClass.simpleName}")
                false
            }
            if (!worked) synchronized(lock) {
                try {
                    lock.wait(DOWNLOAD_IDLE_MS)
                } catch (e: InterruptedException) {
                    return
                }
            }
        }
    }

    /** Haalt het volgende openstaande segment binnen. Geeft false als er niets te
     *  doen was of de poging later herhaald wordt. */
    fun downloadOnce(): Boolean {
        val seg: LiveWindow.Entry
        val url: String
        synchronized(lock) {
            seg = window.nextToDownload() ?: return false
            // Skip a URL that failed with an HTTP error less than DEAD_RETRY_MS ago. If a poll has
            // since given this segment a different URL, the check no longer matches and the
            // segment is tried at once.
            if (seg.url == seg.deadUrl && clock() - seg.deadAt < DEAD_RETRY_MS) return false
            url = seg.url
        }
        val out = File(dir, "s${seg.key}.ts")
        // The download runs under netLock but not under lock, so readers and the poll loop's
        // bookkeeping are not blocked. It still never overlaps a playlist fetch.
        val r = synchronized(netLock) { http.download(url, out) }

        synchronized(lock) {
            // stop() may have run during the download. In that case nothing is recorded and the
            // loop ends.
            if (!running) return false
            // Tijdens het downloaden verouderd of opgegeven? Dan het bestand
            // weggooien en niet meetellen.
            if (!window.isPending(seg)) { out.delete(); return true }
            if (r.code in 200..299 && r.bytes > MIN_SEGMENT_BYTES) {
                nSegs++
                segMs += r.ms
                segBytes += r.bytes
                window.markReady(seg, out.path, r.bytes)
                if (firstReadyAt == 0L) {
                    firstReadyAt = clock()
                    log("Motor #$id: eerste beeld klaar na ${firstReadyAt - startedAt} ms")
                }
                lock.notifyAll() // lezers wachten op beeld
                cleanTrash()
                return true
            }
            out.delete()
            nSegFails++
            if (r.code != 0) { seg.attempts++; seg.deadUrl = url; seg.deadAt = clock() }
            val what = if (r.code == 0) "netwerkfout${r.error?.let { " ($it)" } ?: ""}" else "HTTP ${r.code}"
            // A segment that is given up is reported as worked, so the loop moves straight on to
            // the next one.
            if (window.agedOut(seg) || seg.attempts >= MAX_SEGMENT_ATTEMPTS) {
                warn("Motor #$id: segment ${seg.panelSeq} opgegeven na ${seg.attempts} pogingen ($what)")
                window.markFailed(seg)
                lock.notifyAll()
                cleanTrash()
                return true
            }
            // HTTP-fout: de polllus wekken voor een verse playlist.
            if (r.code != 0) { wake = true; lock.notifyAll() }
            return false
        }
    }

    private fun cleanTrash() {
        for (path in window.trash) File(path).delete()
        window.trash.clear()
    }

    // --- Lezers -----------------------------------------------------------------

    /**
     * Geeft de lokale playlist. Wacht op het eerste beeld (tot [FIRST_WAIT_MS])
     * of, met [msn], tot dat segment er is (tot [BLOCK_WAIT_MS]). Gooit
     * [EngineException] bij een fatale fout of als het eerste beeld uitblijft.
     */
    fun playlist(msn: Long?, uriOf: (Long) -> String): String {
        synchronized(lock) {
            // Lezer terug na een idle-pauze: de polllus wekken.
            if (clock() - lastReadAt > IDLE_AFTER_MS) {
                wake = true
                lock.notifyAll()
            }
            lastReadAt = clock()
            val waitStart = clock()
            while (true) {
                fatal?.let { throw it }
                if (!running) throw InterruptedIOException("motor gestopt")
                val hasImages = window.publishedCount > 0
                val deadline = if (hasImages) BLOCK_WAIT_MS else FIRST_WAIT_MS
                // Without images the reader keeps waiting even when msn is null. With images and
                // msn given, the reader waits until the window reaches that local sequence number.
                val ready = if (!hasImages) false else msn == null || window.lastLocalSeq >= msn
                if (ready) break
                val left = deadline - (clock() - waitStart)
                if (left <= 0) {
                    // Eerste beeld bleef uit: fout aan de aanroeper.
                    if (!hasImages)
                        throw EngineException(lastFailureCode, "geen beeld van het paneel (${lastFailure ?: "geen antwoord"})")
                    break // beelden: ook zonder het gewenste segment teruggeven
                }
                try {
                    lock.wait(min(left, 1000)) // korte slaap: borg tegen gemiste wakes
                } catch (e: InterruptedException) {
                    throw InterruptedIOException("onderbroken")
                }
                lastReadAt = clock() // wachtende lezer telt als activiteit
            }
            return window.render(uriOf)
        }
    }

    /** Bestand voor een lokaal segment, of null als het er niet is. */
    fun segmentFile(localSeq: Long): File? = synchronized(lock) {
        lastReadAt = clock()
        // This is a high-water mark: a reader asking for an older segment never lowers it, so
        // cleanup is never pushed backwards.
        if (localSeq > lastServedLocalSeq) lastServedLocalSeq = localSeq
        window.segment(localSeq)?.let { File(it.file) }
    }

    fun status(): Status = synchronized(lock) {
        val now = clock()
        Status(
            readyAheadS = window.readyAheadS(lastServedLocalSeq),
            pending = window.pendingCount,
            sinceOkMs = now - (if (lastPlaylistOkAt != 0L) lastPlaylistOkAt else startedAt),
            failStreak = failStreak,
            lastFailure = lastFailure,
            lastFailureCode = lastFailureCode,
            everOk = everOk,
            fatal = fatal != null,
        )
    }

    /** Lezer sluit opnieuw aan: segmenten tot de lezer-grens opruimen en de
     *  polllus wekken. */
    fun reattach() {
        synchronized(lock) {
            val served = lastServedLocalSeq
            // Nothing is dropped until a reader has fetched at least one segment.
            if (served >= 0) window.dropUpTo(served)
            cleanTrash()
            lastReadAt = clock()
            wake = true // ververser weer op volle snelheid
            lock.notifyAll()
        }
    }

    /** Eén regel statistiek voor de log; reset de tellers. */
    fun drainStats(): String = synchronized(lock) {
        val sb = StringBuilder("motor: voorraad ").append(window.publishedCount).append(" segm")
        sb.append(" · verversen ").append(nPolls - nPollFails).append('/').append(nPolls).append(" ok")
        if (pollCodes.isNotEmpty()) {
            sb.append(" (").append(pollCodes.entries.joinToString(", ") { "${it.key}×${it.value}" }).append(')')
        }
        sb.append(" · segmenten ").append(nSegs)
        if (nSegs > 0) {
            // Example: 2,500,000 bytes in 2000 ms gives 20 Mbit / 2000 ms × 1000 = 10.0 Mbps.
            // max(segMs, 1) prevents a division by zero.
            sb.append(" (gem ").append(segMs / nSegs).append(" ms, ")
                .append("%.1f".format(Locale.ROOT, segBytes * 8.0 / 1e6 / max(segMs, 1) * 1000)).append(" Mbps)")
        }
        if (nSegFails > 0) sb.append(" · mislukt ").append(nSegFails)
        if (nGaps > 0) sb.append(" · sprongen ").append(nGaps)
        if (nNetSwitch > 0) sb.append(" · netwerkwissels ").append(nNetSwitch)
        // The counters reset on every call, so each log line covers only the period since the
        // previous one.
        nPolls = 0; nPollFails = 0; pollCodes.clear()
        nSegs = 0; nSegFails = 0; segMs = 0; segBytes = 0
        nGaps = 0; nNetSwitch = 0
        sb.toString()
    }

    companion object {
        /** Kleinere antwoorden gelden niet als segment. */
        const val MIN_SEGMENT_BYTES = 1000L
        /** Standaard startachterstand in seconden. */
        const val START_LAG_S = 60.0

        // Verversintervallen.
        const val POLL_MS = 2000L
        const val POLL_AFTER_NEW_MS = 3000L
        const val POLL_RETRY_MS = 1500L
        const val POLL_SLOW_RETRY_MS = 3000L
        const val POLL_REFUSED_RETRY_MS = 700L
        /** Wachttijd voordat een mislukte segment-URL opnieuw geprobeerd wordt. */
        const val DEAD_RETRY_MS = 3000L
        const val DOWNLOAD_IDLE_MS = 1000L
        const val MAX_SEGMENT_ATTEMPTS = 6

        const val FIRST_WAIT_MS = 45_000L // geen beeld: wachttijd op het eerste segment
        const val BLOCK_WAIT_MS = 20_000L // beelden maar nog niet tot doel: kort, dan terugsturen
        const val IDLE_AFTER_MS = 90_000L // geen lees-/kijk-activiteit: polling pauzeren
        const val IDLE_POLL_MS = 5000L // tijdens idle langzamer checken op activiteit

        const val TOKEN_REUSE_MS = 4000L

        /** Plafond voor één playlist. */
        const val PLAYLIST_MAX_BYTES = 512 * 1024
    }
}
