package com.welvivel.app

import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Centraliseert gids-opvragingen aan de server. Kanalen vragen via [load]
 * de beschrijving op.
 *
 * Doel: nooit de IPTV-server bestormen. Vangnetten:
 *
 *  - hoogstens [PARALLEL] aanvragen tegelijk, nieuwste verzoek eerst.
 *  - [throttle] — smoort herhaalde aanvragen per zender; zenders zonder
 *    gids worden een tijd lang niet opnieuw gevraagd.
 *  - [stats] — fouten en lege antwoorden worden geteld en als **ééntje** in
 *    het logboek gemeld.
 */
object EpgLoader {

    /** Hoogstens één foutmelding per minuut in het logboek. */
    private const val FOUT_LOG_MIN_MS = 60_000L
    /** Reeks (bv. tunen langs de gids) lijkt dan klaar; meld wat er speelde. */
    private const val RUST_MS = 4_000L
    @Volatile private var laatsteFoutLogMs: Long = 0L
    @Volatile internal var laatsteAanvraagMs: Long = 0L

    private val throttle = EpgThrottle(20_000L, 300_000L)
    private val stats = EpgStats()

    private const val PARALLEL      = 3   // rustiger: niet de hele gids tegelijk
    /** Oudere wachtenden vallen af — nieuwste eerst, want dát kijkt de kijker. */
    private const val MAX_PENDING   = 60

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val pending  = LinkedHashMap<String, MutableList<(List<Epg.Entry>) -> Unit>>()
    private val inFlight = HashMap<String, MutableList<(List<Epg.Entry>) -> Unit>>()
    private var running = 0

    private var credsResolved = false
    private var cachedCreds: Xtream.Credentials? = null

    /** Vergeet de credentials en de smoring: schone lei. */
    @Synchronized fun resetCreds() { credsResolved = false; cachedCreds = null; throttle.reset() }

    /** Of [streamId] recent zonder gids bleek. */
    fun knownEmpty(streamId: String): Boolean =
        throttle.knownEmpty(streamId, System.currentTimeMillis())

    /**
     * Vraag de gids voor [streamId]; [onReady] krijgt hoogstens één keer
     * inhoud op de main-thread (uit de cache of de opgehaalde).
     */
    fun load(context: Context, streamId: String, onReady: (List<Epg.Entry>) -> Unit) {
        if (EpgCache.fresh(streamId)) {
            val hit = EpgCache.get(streamId) ?: emptyList()
            scope.launch { withContext(Dispatchers.Main) { onReady(hit) } }
            return
        }
        val creds = resolveCreds(context) ?: return
        if (throttle.knownEmpty(streamId, System.currentTimeMillis())) return
        synchronized(this) {
            // A fetch for this stream is already running, so the callback joins it and no second
            // request starts; this return leaves load without pumping.
            inFlight[streamId]?.let { it.add(onReady); return }
            // Removing and re-adding moves the key to the end of the insertion order, which pump
            // reads as newest.
            val cbs = pending.remove(streamId) ?: mutableListOf()  // herplaatsen = nieuwste
            cbs.add(onReady)
            pending[streamId] = cbs
            // Overflow: jongste nieuwe verzoek blijft, oudste wacht valt af.
            while (pending.size > MAX_PENDING) {
                // The first key is the oldest waiter; its callbacks are dropped and never called.
                pending.remove(pending.keys.first())
            }
        }
        pump(creds)
    }

    private fun pump(creds: Xtream.Credentials) {
        while (true) {
            val sid: String? = synchronized(this) {
                // This return leaves pump entirely, not just the synchronized block.
                if (running >= PARALLEL || pending.isEmpty()) return
                val next = pending.keys.last()                      // nieuwste eerst
                val wachtend = pending.remove(next)!!
                // A throttled stream with no cached entries gets no callback at all.
                if (!throttle.tryStart(next, System.currentTimeMillis())) {
                    // Gesmoord: geef meteen het cachebeeld terug, als dat er is.
                    val cached = EpgCache.get(next)
                    if (cached != null) {
                        scope.launch { withContext(Dispatchers.Main) { wachtend.forEach { it(cached) } } }
                    }
                    null
                } else {
                    running++
                    inFlight[next] = wachtend
                    next
                }
            }
            if (sid != null) {
                // The fetch starts outside the lock; the loop keeps filling free slots until
                // PARALLEL are running or nothing waits.
                scope.launch { run(creds, sid) }
            }
        }
    }

    private suspend fun run(creds: Xtream.Credentials, streamId: String) {
        val start = SystemClock.elapsedRealtime()
        var fout: Throwable? = null
        val entries = try { Epg.fetchBest(creds, streamId) }
                      catch (t: Throwable) { fout = t; emptyList() }
        val ms = SystemClock.elapsedRealtime() - start

        stats.note(ms,
            if (fout != null) EpgStats.Uitkomst.FOUT
            else if (entries.isEmpty()) EpgStats.Uitkomst.LEEG
            else EpgStats.Uitkomst.OK,
            fout?.let { "${it.javaClass.simpleName} bij stream $streamId" })
        if (fout != null) meldFout(fout, streamId)
        planSamenvatting()

        // Alleen niet-lege lijsten cachen.
        if (entries.isNotEmpty()) EpgCache.put(streamId, entries)
        // Only an empty answer without an error counts as known empty; a failure does not block
        // later requests that way.
        throttle.finished(streamId, System.currentTimeMillis(), entries.isEmpty() && fout == null)

        val callbacks: List<(List<Epg.Entry>) -> Unit> = synchronized(this) {
            // The slot is freed before the pump below, so the next waiter can start.
            running--
            inFlight.remove(streamId) ?: emptyList()
        }
        // An empty or failed fetch still hands out an older cached list if one exists.
        val out = entries.ifEmpty { EpgCache.get(streamId) ?: emptyList() }
        withContext(Dispatchers.Main) { callbacks.forEach { it(out) } }
        pump(creds)
    }

    /** Na een rust-tussenpoos: één regel samenvatting indien er iets te melden viel. */
    private fun planSamenvatting() {
        laatsteAanvraagMs = SystemClock.elapsedRealtime()
        scope.launch {
            delay(RUST_MS)
            // Every request moves laatsteAanvraagMs, so only the last one of a burst logs:
            // requests at 0 and 3000 ms check at 4000 (gap 1000, skip) and 7000 (gap 4000, log).
            if (SystemClock.elapsedRealtime() - laatsteAanvraagMs < RUST_MS) return@launch
            stats.drain()?.let { AppLog.i("Epg", it) }
        }
    }

    private fun meldFout(t: Throwable, streamId: String) {
        val nu = SystemClock.elapsedRealtime()
        // Errors within 60 s of the last logged one are only counted in stats.
        if (nu - laatsteFoutLogMs < FOUT_LOG_MIN_MS) return
        laatsteFoutLogMs = nu
        AppLog.w("Epg", "Gids-aanvraag mislukt (${t.javaClass.simpleName} "
            + "bij stream $streamId); verdere fouten staan in de samenvatting")
    }

    @Synchronized private fun resolveCreds(context: Context): Xtream.Credentials? {
        if (!credsResolved) {
            val url = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("playlist_url", null)
            // A missing URL is also cached as null until resetCreds; load then returns without any
            // callback.
            cachedCreds = if (!url.isNullOrBlank()) Xtream.detect(url) else null
            credsResolved = true
        }
        return cachedCreds
    }
}
