/*
 * Finds the phone's usable IPv4 address and runs a small local HTTP server that hands playlists,
 * segments and videos to a Cast receiver under random, hard-to-guess paths. Callers register a
 * source URL with register or registerVod and give the receiver the returned path together with
 * the address from localIpv4 and the listening port. One daemon thread accepts connections and a
 * bounded pool handles them, where handle parses the request and routes it to the status check, a
 * segment redirect, a video redirect or proxy, or a playlist fetch. The registration tables, the
 * manifest cache and the segment counters are shared by all connection threads and guarded by one
 * lock. Nothing is reachable until start succeeds; stop closes the socket and clear forgets every
 * registration.
 */
package com.welvivel.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * IPv4-adres van de telefoon op het lokale netwerk: eerst het actieve
 * wifi/ethernet-netwerk, dan elk ander wifi/ethernet-netwerk, anders het
 * actieve netwerk (dan niet als LAN gemarkeerd).
 */
fun lanAddress(context: Context): LanAddress? {
  // Any exception from the connectivity service is swallowed, so callers get null instead of a
  // crash.
  try {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null

    // Eerste bruikbare IPv4 (geen loopback of link-local) van een netwerk.
    fun ipv4Of(network: Network?, lan: Boolean): LanAddress? {
      // A null network yields null, so the last fallback below gives null when there is no active
      // network at all.
      if (network == null) return null
      val props = cm.getLinkProperties(network) ?: return null
      val linkAddress = props.linkAddresses.firstOrNull {
        val a = it.address
        a is Inet4Address && !a.isLoopbackAddress && !a.isLinkLocalAddress
      } ?: return null
      val ip = linkAddress.address.hostAddress ?: return null
      return LanAddress(ip, linkAddress.prefixLength, lan)
    }

    // Wifi of ethernet.
    fun isLan(network: Network): Boolean {
      // A network without capabilities counts as not LAN.
      val caps = cm.getNetworkCapabilities(network) ?: return false
      return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    // With mobile data active and Wi-Fi also connected, the active network fails isLan, so the
    // Wi-Fi address from allNetworks wins with lan = true; only if no Wi-Fi or Ethernet network
    // has an address does the active one come back, marked lan = false.
    val active = cm.activeNetwork
    return (if (active != null && isLan(active)) ipv4Of(active, true) else null)
      ?: cm.allNetworks.filter { isLan(it) }.firstNotNullOfOrNull { ipv4Of(it, true) }
      ?: ipv4Of(active, false)
  } catch (e: Throwable) {
    return null
  }
}

/** Het LAN-IPv4-adres; wordt meteen als eigen relay-adres onthouden. */
fun localIpv4(context: Context): String? {
  // Recording the address lets CastRelays.isRelayUrl recognise URLs that point at this device; a
  // null or blank address records nothing.
  val ip = lanAddress(context)?.ip
  CastRelays.noteOwnIp(ip)
  return ip
}

/**
 * Cast-relais: een kleine HTTP-server in de app die playlists, segmenten en video's aan de tv doorgeeft.
 *
 * Bronnen worden onder willekeurige (niet-raadbare) paden geregistreerd:
 * - `/live/<alias>.m3u8` levert de opgehaalde playlist met absolute URL's;
 * - `/s/<alias>/<bestand>.ts` geeft een 302 naar het segment uit het manifest van dat kanaal;
 * - `/v/<id>` levert een video, via een 302 na een geslaagde probe of anders via de proxy.
 */
class CastRelay(
    private val fetch: (String) -> Pair<String, String> = { url -> httpGetPlaylist(url) },
    private val ports: IntRange = DEFAULT_PORTS,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    // Non-null exactly while running; it is set in start and cleared in stop, both under the lock.
    private var server: ServerSocket? = null

    // Stays 0 until the first successful start and keeps its last value after stop.
    var port: Int = 0
        private set
    /** pad → bron-url. */
    private val paths = HashMap<String, String>()
    /** bron-url → pad; invoegvolgorde, zodat de oudste registratie als eerste vervalt. */
    private val sourcePaths = LinkedHashMap<String, String>()
    /** Laatst opgehaald manifest per kanaal-alias: (tijdstip, geabsolutiseerde body). */
    private val manifests = HashMap<String, Pair<Long, String>>()
    /** id → bron-url voor video-routes; invoegvolgorde, zodat het oudste id als eerste vervalt. */
    private val vodIds = LinkedHashMap<String, String>()
    // Reverse of vodIds, so registering the same source twice returns the same id.
    private val vodBySource = HashMap<String, String>()
    // Single monitor for the server field, all tables, the manifest cache and the segment
    // counters.
    private val lock = Any()
    private val random = SecureRandom()
    // Eight threads and a queue of 32; when both are full, execute throws and serve closes that
    // client. Idle core threads end after 30 s, and daemon threads do not keep the process alive.
    private val connPool = ThreadPoolExecutor(
        8, 8, 30, TimeUnit.SECONDS,
        LinkedBlockingQueue(32),
        ThreadFactory { r -> Thread(r, "cast-relay-conn").also { it.isDaemon = true } }
    ).apply { allowCoreThreadTimeOut(true) }

    // Count of segment requests, ms since the last one (-1 if none) and average resolve time in
    // ms.
    data class SegmentStats(val segmenten: Int, val laatsteAanvraagAgoMs: Long, val gemResolveMs: Long)

    /** Segment-aanvraagstatistiek sinds de vorige aanroep; zet teller en opgetelde resolve-tijd terug. */
    fun drainSegmentStats(): SegmentStats? {
        val now = clock()
        return synchronized(lock) {
            // Returns null only if no segment was ever requested; segLaatsteAt is never reset, so
            // later drains return stats even with a count of 0.
            if (segTeller == 0 && segLaatsteAt == 0L) return@synchronized null
            val laatste = segLaatsteAt
            // Cache hits add to the count but not to the sum: resolve times 120, cache, 300 give
            // 420 / 3 = 140 ms.
            val stats = SegmentStats(
                segTeller,
                if (laatste == 0L) -1 else (now - laatste).coerceAtLeast(0),
                if (segTeller > 0) segMsSamen / segTeller else 0,
            )
            // The timestamp is kept so laatsteSegmentAgoMs stays meaningful across drains.
            segTeller = 0; segMsSamen = 0
            stats
        }
    }

    // Segmentstatistiek, bewaakt door [lock].
    private var segTeller = 0
    // Clock time of the last segment request; 0 means none yet.
    private var segLaatsteAt = 0L
    private var segMsSamen = 0L

    // Cache hits pass null, and negative durations are not added.
    private fun noteSegment(resolveMs: Long?) = synchronized(lock) {
        segTeller++; segLaatsteAt = clock(); if (resolveMs != null && resolveMs >= 0) segMsSamen += resolveMs
    }
    /** Ms sinds de laatste segment-aanvraag; -1 als er nog geen was. */
    fun laatsteSegmentAgoMs(): Long = synchronized(lock) {
        if (segLaatsteAt == 0L) -1 else (clock() - segLaatsteAt).coerceAtLeast(0)
    }

    val isRunning: Boolean get() = server != null

    /** Start de server (idempotent). Geeft true zodra hij luistert op een van de [ports]. */
    fun start(): Boolean = synchronized(lock) {
        // Already running: returns true without starting a second accept thread.
        if (server != null) return@synchronized true
        // Ports are tried in order and a busy one throws and is skipped: with 8477 taken and 8478
        // free, the relay listens on 8478.
        for (candidate in ports) {
            val s = runCatching { ServerSocket(candidate) }.getOrNull() ?: continue
            server = s
            port = candidate
            Thread({ serve(s) }, "cast-relay").apply { isDaemon = true }.start()
            AppLog.i("Cast", "Playlist-relais gestart op poort $candidate")
            return@synchronized true
        }
        AppLog.e("Cast", "Playlist-relais kon niet starten (poorten ${ports.first}-${ports.last})")
        false
    }

    fun stop() {
        // The field is swapped out under the lock and the socket closed outside it; closing makes
        // accept throw, which ends the serve loop.
        val s = synchronized(lock) { server.also { server = null } }
        runCatching { s?.close() }
        if (s != null) AppLog.i("Cast", "Playlist-relais gestopt")
    }

    /** Registreer een bron-url onder een willekeurig (niet-raadbaar) pad en geef dat pad terug. */
    fun register(sourceUrl: String): String = synchronized(lock) {
        // A source that is already registered gets its existing path back.
        sourcePaths[sourceUrl]?.let { return@synchronized it }
        var path: String
        // 16 random bytes give 22 URL-safe Base64 characters; the loop draws again on the unlikely
        // event of a collision.
        do {
            val bytes = ByteArray(16)
            random.nextBytes(bytes)
            path = "/live/" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes) + ".m3u8"
        } while (paths.containsKey(path))
        sourcePaths[sourceUrl] = path
        paths[path] = sourceUrl
        // Beyond MAX_ENTRIES (64), the oldest registrations leave both maps, so the 65th drops the
        // first and its path answers 404 from then on.
        while (sourcePaths.size > MAX_ENTRIES) {
            sourcePaths.remove(sourcePaths.keys.first())?.let { paths.remove(it) }
        }
        path
    }

    /** Registreer een video-bron onder een willekeurig id en geef het relais-pad (`/v/<id>`) terug. */
    fun registerVod(sourceUrl: String): String = synchronized(lock) {
        vodBySource[sourceUrl]?.let { return@synchronized "/v/$it" }
        var id: String
        do {
            val bytes = ByteArray(16)
            random.nextBytes(bytes)
            // The id uses only characters that VOD_PATH accepts, so every issued id is routable.
            id = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        } while (vodIds.containsKey(id))
        vodIds[id] = sourceUrl
        vodBySource[sourceUrl] = id
        // Evicts the oldest id from vodIds and its source from vodBySource.
        while (vodIds.size > MAX_ENTRIES) {
            vodIds.remove(vodIds.keys.first())?.let { vodBySource.remove(it) }
        }
        "/v/$id"
    }

    // Herstelt een eerder uitgedeeld video-id; false bij een ongeldig id, een lege bron of een id dat
    // al bij een andere bron hoort.
    fun restoreVod(id: String, sourceUrl: String): Boolean {
        // The id is checked with the same regex that routes requests, so only ids that could be
        // served are stored; blank sources are refused.
        if (!VOD_PATH.matches("/v/$id") || sourceUrl.isBlank()) return false
        return synchronized(lock) {
            val known = vodIds[id]
            // An unknown id is adopted; a known id succeeds only for the same source, so restoring
            // id X for source A after clear gives true, and again for source B gives false.
            if (known == null) {
                vodIds[id] = sourceUrl
                vodBySource[sourceUrl] = id
                while (vodIds.size > MAX_ENTRIES) {
                    val oldest = vodIds.keys.first()
                    val source = vodIds.remove(oldest)
                    // The reverse entry is removed only if it still names this id, because the
                    // same source may since have been mapped to a newer id.
                    if (source != null && vodBySource[source] == oldest) vodBySource.remove(source)
                }
                true
            } else {
                known == sourceUrl
            }
        }
    }

    // Null for ids that are unknown, evicted or cleared.
    fun vodSource(id: String): String? = synchronized(lock) { vodIds[id] }

    /** Wist alle registraties en manifesten; geregistreerde paden gaan verloren. */
    fun clear() = synchronized(lock) {
        // Afterwards every path handed out before answers 404.
        sourcePaths.clear(); paths.clear(); manifests.clear(); vodIds.clear(); vodBySource.clear()
    }

    private fun rememberManifest(alias: String, absolutized: String) = synchronized(lock) {
        // The cache is emptied once it holds more than 8 aliases, so at most 9 are held at any
        // time.
        if (manifests.size > 8) manifests.clear() // Grof begrensd: bij te veel manifesten alles wissen.
        manifests[alias] = clock() to absolutized
    }

    /** Vers manifest van dit kanaal, maximaal [MANIFEST_TTL_MS] oud; anders null. */
    private fun cachedManifest(alias: String): String? {
        // Read under the lock, checked for age outside it: stored at 10000 and read at 14000 is
        // still fresh (4000 ≤ 4000), read at 14001 gives null.
        val (at, body) = synchronized(lock) { manifests[alias] } ?: return null
        return if (clock() - at <= MANIFEST_TTL_MS) body else null
    }

    private fun serve(s: ServerSocket) {
        // Ends when stop closes the socket or accept throws.
        while (!s.isClosed) {
            val client = try { s.accept() } catch (e: Throwable) { break }
            // If the pool rejects the task, the client is closed right away.
            try { connPool.execute { handle(client) } } catch (e: Throwable) { client.runCatching { close() } }
        }
    }

    private fun handle(sock: Socket) {
        try {
        // A client that sends nothing times out after 10 s instead of holding a pool thread
        // forever.
        sock.soTimeout = READ_TIMEOUT_MS
        val input = BufferedReader(InputStreamReader(sock.getInputStream(), Charsets.US_ASCII))
        val requestLine = input.readLine() ?: return
        // Headers tot de lege regel: Host (hoe de tv ons bereikt; voor de playlist) en Range (voor video).
        var host: String? = null
        var rangeHeader: String? = null
        // Reads headers up to the blank line or end of stream; only the first Host and Range
        // count, and header names match case-insensitively.
        while (true) {
            val header = input.readLine() ?: break
            if (header.isEmpty()) break
            if (host == null && header.startsWith("Host:", true)) {
                host = header.substringAfter(':').trim().takeIf { it.isNotEmpty() }
            }
            if (rangeHeader == null && header.startsWith("Range:", true)) {
                rangeHeader = header.substringAfter(':').trim().takeIf { it.isNotEmpty() }
            }
        }
        // "GET /live/x.m3u8?t=1 HTTP/1.1" gives method GET and path /live/x.m3u8, with the query
        // dropped.
        val parts = requestLine.split(' ')
        val method = parts.getOrNull(0).orEmpty()
        val path = parts.getOrNull(1)?.substringBefore('?').orEmpty()

        if (method != "GET" && method != "HEAD") {
            respond(sock, 405, "text/plain", "alleen GET")
            return
        }
        // GET /status: levenscheck, 200 zolang het relais draait.
        if (path == "/status") {
            respond(sock, 200, "text/plain", "ok")
            return
        }
        // `/s/<alias>/<bestand>`: segment-aanvraag, beantwoord met een redirect naar de bron.
        SEGMENT_PATH.find(path)?.let { m ->
            serveSegment(sock, m.groupValues[1], m.groupValues[2])
            return
        }
        // Routes are tried in a fixed order: status, segment, video, then an exact registered
        // playlist path; HEAD on a video sends headers only.
        VOD_PATH.find(path)?.let { m ->
            serveVideo(sock, m.groupValues[1], rangeHeader, method == "HEAD")
            return
        }
        val source = synchronized(lock) { paths[path] }
        if (source == null) {
            AppLog.w("Cast", "Relais: onbekend playlist-pad ($path)")
            respond(sock, 404, "text/plain", "onbekend pad")
            return
        }
        // The first value is the URL the playlist ended up at; relative links are resolved against
        // it.
        val (finalUrl, body) = try {
            fetch(source)
        } catch (e: Throwable) {
            AppLog.e("Cast", "Relais: playlist van ${AppLog.hostOf(source)} ophalen mislukt (${e.javaClass.simpleName})")
            respond(sock, 502, "text/plain", "bron niet bereikbaar")
            return
        }
        // Relatieve links worden absolute upstream-URL's; gelogd worden alleen bron-host en lengte.
        val absolutized = HlsRewriter.absolutize(body, finalUrl)
        // /live/AbC.m3u8 gives alias AbC, the same key serveSegment rebuilds as
        // "/live/$alias.m3u8".
        val alias = path.removePrefix("/live/").removeSuffix(".m3u8")
        // The cache keeps the version before host rewriting, so segment lookups do not depend on
        // the Host the TV used.
        rememberManifest(alias, absolutized)
        // The Host value is the address and port the TV already reached, used as the base for
        // stabilizeSegments; without it the playlist is served only absolutized.
        val served = if (host != null) HlsRewriter.stabilizeSegments(absolutized, "http://$host", alias)
                     else absolutized
        AppLog.i("Cast", "Relais: playlist voor ${AppLog.hostOf(source)} geleverd (${served.length} tekens)")
        // For HEAD the Content-Length is still that of the full playlist, but no body is sent.
        respond(sock, 200, "application/vnd.apple.mpegurl", served, headOnly = method == "HEAD")
        } catch (e: Throwable) {
            // Timeouts and broken sockets during any route are only logged.
            AppLog.w("Cast", "Relais: verbinding afgebroken (${e.javaClass.simpleName})")
        } finally {
            // One request per connection, matching the Connection: close header in every response.
            runCatching { sock.close() }
        }
    }

    /**
     * `GET /s/<alias>/<bestand>` krijgt een 302 naar dat segment uit het manifest van het kanaal:
     * eerst uit het gecachte manifest, anders na één verse ophaal bij de bron.
     */
    private fun serveSegment(sock: Socket, alias: String, file: String) {
        // An alias that was evicted or cleared gets 404.
        val source = synchronized(lock) { paths["/live/$alias.m3u8"] } ?: run {
            respond(sock, 404, "text/plain", "onbekend kanaal")
            return
        }
        try {
            // A segment found in a manifest younger than 4 s is redirected without any fetch and
            // counted with no resolve time.
            val cached = cachedManifest(alias)
            cached?.let { body ->
                HlsRewriter.pickSegmentTarget(body, file, true)?.let { url ->
                    noteSegment(null) // uit de cache: geen ophaaltijd
                    respondRedirect(sock, url); return
                }
            }
            // Geen vers manifest of bestand niet gevonden: opnieuw ophalen en de ophaaltijd meten.
            val started = clock()
            val (finalUrl, body) = fetch(source)
            val absolutized = HlsRewriter.absolutize(body, finalUrl)
            rememberManifest(alias, absolutized)
            val target = HlsRewriter.pickSegmentTarget(absolutized, file)
            // A manifest with no matching target gives 502.
            if (target != null) { noteSegment(clock() - started); respondRedirect(sock, target) }
            else { AppLog.w("Cast", "Relais: geen segmenten in manifest voor /s/$alias/$file"); respond(sock, 502, "text/plain", "geen segmenten") }
        } catch (e: Throwable) {
            AppLog.e("Cast", "Relais: segment $file ophalen mislukt (${e.javaClass.simpleName})")
            respond(sock, 502, "text/plain", "bron niet bereikbaar")
        }
    }

    private fun serveVideo(sock: Socket, id: String, rangeHeader: String?, headOnly: Boolean) {
        // Unknown or evicted ids get 404, and the id is masked in the log.
        val source = vodSource(id) ?: run {
            AppLog.w("Cast", "Relais: onbekende video (/v/***)")
            respond(sock, 404, "text/plain", "onbekende video")
            return
        }
        // restoreVod stores any non-blank string, so the scheme is checked here before any
        // connection.
        if (!source.startsWith("http://") && !source.startsWith("https://")) {
            respond(sock, 400, "text/plain", "ongeldige bron")
            return
        }
        val suffix = VodRoute.isSuffixRange(rangeHeader)
        // Tot drie keer nagaan of de bron echt data levert voordat de tv een 302 krijgt.
        var probe = probeVideo(source)
        // Counts probes made, at most 3 in total.
        var attempts = 1
        while (probe == null && attempts < 3) {
            probe = probeVideo(source)
            attempts++
        }
        // The TV is sent to the probe's final URL after redirects; a suffix range never gets a
        // redirect.
        if (probe != null && !suffix) {
            AppLog.i("Cast", "Relais: video 302 naar ${AppLog.hostOf(probe.url)} (probe ok in $attempts poging(en))")
            respondRedirect(sock, probe.url)
            return
        }
        // Een suffix-bereik kan alleen met bekende grootte naar een expliciet bereik worden vertaald;
        // anders gaat het verzoek ongewijzigd via de proxy.
        val videoRange = if (suffix && probe != null) {
            // A suffix range is turned into explicit bounds with the probed size, which is -1 when
            // neither header gave one.
            VodRoute.explicitRange(rangeHeader, probe.totalSize)
        } else rangeHeader
        AppLog.i("Cast", "Relais: video via proxy (suffix=$suffix, probe ${if (probe == null) "leeg" else "ok"})")
        proxyVideo(sock, source, videoRange, headOnly)
    }

    // Follows up to 5 redirects by hand, asks for the first MiB and needs at least 1024 bytes to
    // count as working.
    private fun probeVideo(source: String): VideoProbe? {
        var current = source
        var redirects = 0
        while (true) {
            val conn = URL(current).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 10_000
                conn.readTimeout = 15_000
                // Following redirects by hand keeps the final URL, which serveVideo sends to the
                // TV.
                conn.instanceFollowRedirects = false
                conn.setRequestProperty("User-Agent", USER_AGENT)
                conn.setRequestProperty("Accept", "*/*")
                conn.setRequestProperty("Range", PROBE_RANGE)
                val code = conn.responseCode
                // A sixth 3xx falls through to the status check below and fails.
                if (code in 300..399 && redirects < 5) {
                    val location = conn.getHeaderField("Location")
                    if (location == null) {
                        conn.runCatching { disconnect() }
                        return null
                    }
                    current = URL(URL(current), location).toString()
                    redirects++
                    conn.disconnect()
                    continue
                }
                if (code != 200 && code != 206) {
                    conn.runCatching { disconnect() }
                    return null
                }

                val input = conn.inputStream
                // Reads until 64 KiB are filled or the stream ends.
                val buffer = ByteArray(65536)
                var firstBytes = 0
                while (firstBytes < buffer.size) {
                    val read = input.read(buffer, firstBytes, buffer.size - firstBytes)
                    if (read < 0) break
                    firstBytes += read
                }
                if (firstBytes < 1024) {
                    conn.runCatching { disconnect() }
                    return null
                }
                // Content-Range comes first because for a 206 the Content-Length is only the
                // length of the part.
                val total = VodRoute.totalFromContentRange(conn.getHeaderField("Content-Range"))
                    ?: conn.getHeaderField("Content-Length")?.toLongOrNull()
                    ?: -1L
                // The rest of the body is not read; the connection is dropped after the probe.
                return VideoProbe(current, total).also { conn.runCatching { disconnect() } }
            } catch (_: Throwable) {
                conn.runCatching { disconnect() }
                return null
            }
        }
    }

    private fun proxyVideo(sock: Socket, source: String, rangeHeader: String?, headOnly: Boolean) {
        // Without a Range from the TV, the whole file is requested from byte 0.
        val range = rangeHeader ?: "bytes=0-"
        // Elke poging een verse verbinding; een bron zonder eerste byte telt als mislukt.
        repeat(4) { attempt ->
            val stream = openProxyStream(source, range, headOnly)
            if (stream != null) {
                streamVideo(sock, stream, headOnly)
                return
            }
            // Up to 4 fresh attempts with 300 ms between them and none after the last, so at most
            // 900 ms of waiting.
            if (attempt < 3) runCatching { Thread.sleep(300) }
        }
        AppLog.e("Cast", "Relais: video na 4 verse pogingen zonder data; 502 aan de tv")
        respond(sock, 502, "text/plain", "bron levert geen data")
    }

    // Same manual redirect handling as the probe, with longer timeouts and the TV's range; any 2xx
    // is accepted.
    private fun openProxyStream(source: String, range: String, headOnly: Boolean): OpenVideoStream? {
        var current = source
        var redirects = 0
        while (true) {
            val conn = URL(current).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                conn.instanceFollowRedirects = false
                conn.setRequestProperty("User-Agent", USER_AGENT)
                conn.setRequestProperty("Accept", "*/*")
                conn.setRequestProperty("Range", range)
                val code = conn.responseCode
                if (code in 300..399 && redirects < 5) {
                    val location = conn.getHeaderField("Location") ?: return null
                    current = URL(URL(current), location).toString()
                    redirects++
                    conn.disconnect()
                    continue
                }
                if (code !in 200..299) return null
                // HEAD reads no body; -1 tells streamResponse there is nothing to write.
                if (headOnly) return OpenVideoStream(conn, -1)

                // One byte is read to confirm that data flows before the TV gets an answer;
                // streamResponse writes that byte first.
                val first = conn.inputStream.read()
                // Een bron die geen enkel byte levert telt als mislukte poging; proxyVideo probeert opnieuw.
                if (first < 0) return null
                return OpenVideoStream(conn, first)
            } catch (_: Throwable) {
                conn.runCatching { disconnect() }
                return null
            }
        }
    }

    private fun streamVideo(sock: Socket, stream: OpenVideoStream, headOnly: Boolean) {
        val conn = stream.conn
        // The upstream connection is always dropped; if the head was already sent, the 502 may
        // fail and is ignored.
        try {
            streamResponse(sock, conn, stream, headOnly)
        } catch (e: Throwable) {
            AppLog.e("Cast", "Relais: video ophalen mislukt (${e.javaClass.simpleName})")
            runCatching { respond(sock, 502, "text/plain", "bron niet bereikbaar") }
        } finally {
            conn.runCatching { disconnect() }
        }
    }

    private fun streamResponse(sock: Socket, conn: HttpURLConnection, stream: OpenVideoStream, headOnly: Boolean) {
            // The upstream status is passed on, with the reason Partial Content for 206 and OK for
            // anything else.
            val code = conn.responseCode
            val out = BufferedOutputStream(sock.getOutputStream())
            val head = buildString {
                append("HTTP/1.1 $code ${if (code == 206) "Partial Content" else "OK"}\r\n")
                append("Content-Type: ${conn.getHeaderField("Content-Type") ?: "video/mp4"}\r\n")
                // Content-Length and Content-Range are forwarded unchanged, so the TV's seeking
                // lines up with the source.
                conn.getHeaderField("Content-Length")?.let { append("Content-Length: $it\r\n") } // bij 206: lengte van het deel
                conn.getHeaderField("Content-Range")?.let { append("Content-Range: $it\r\n") }
                append("Accept-Ranges: bytes\r\n")
                append("Cache-Control: no-store\r\n")
                append("Access-Control-Allow-Origin: *\r\n")
                append("Connection: close\r\n\r\n")
            }
            out.write(head.toByteArray(Charsets.US_ASCII))
            // After the byte read earlier, the rest is copied in 64 KiB blocks until the source
            // ends.
            if (!headOnly && stream.first >= 0) {
                out.write(stream.first)
                conn.inputStream.use { input ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        out.write(buffer, 0, count)
                    }
                }
            }
            out.flush()
            AppLog.i("Cast", "Relais: video geleverd via ${AppLog.hostOf(conn.url.toString())} [$code]")
    }

    private fun respondRedirect(sock: Socket, location: String) {
        val head = "HTTP/1.1 302 Found\r\nLocation: $location\r\nContent-Length: 0\r\n" +
            "Cache-Control: no-store\r\nAccess-Control-Allow-Origin: *\r\n" +
            "Connection: close\r\n\r\n"
        val out = BufferedOutputStream(sock.getOutputStream())
        out.write(head.toByteArray(Charsets.US_ASCII))
        out.flush()
    }

    private fun respond(sock: Socket, code: Int, contentType: String, body: String, headOnly: Boolean = false) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        // Codes not listed, such as 400, get the reason "Fout".
        val reason = when (code) {
            200 -> "OK"
            404 -> "Not Found"
            405 -> "Method Not Allowed"
            502 -> "Bad Gateway"
            else -> "Fout"
        }
        val head = "HTTP/1.1 $code $reason\r\n" +
            "Content-Type: $contentType\r\n" +
            "Content-Length: ${bytes.size}\r\n" +
            "Cache-Control: no-store\r\n" +
            "Access-Control-Allow-Origin: *\r\n" +
            "Connection: close\r\n\r\n"
        val out = BufferedOutputStream(sock.getOutputStream())
        out.write(head.toByteArray(Charsets.US_ASCII))
        // HEAD gets the Content-Length of the body it does not receive.
        if (!headOnly) out.write(bytes)
        out.flush()
    }

    // first is -1 for HEAD, otherwise the byte already read from the source.
    private class OpenVideoStream(val conn: HttpURLConnection, val first: Int)

    // url is the final URL after redirects; totalSize is -1 when unknown.
    private data class VideoProbe(val url: String, val totalSize: Long)

    companion object {
        /**
         * Ten ports; CastRelays.isRelayUrl checks the same range.
         */
        val DEFAULT_PORTS = 8477..8486
        private const val READ_TIMEOUT_MS = 10_000
        /** Maximale leeftijd van een gecacht manifest. */
        private const val MANIFEST_TTL_MS = 4_000L
        /** Maximum aantal registraties per tabel; de oudste vervalt eerst. */
        private const val MAX_ENTRIES = 64
        /**
         * The first 1048576 bytes, one MiB.
         */
        private val PROBE_RANGE = "bytes=0-1048575"
        /**
         * /s/AbC/seg12.ts gives groups AbC and seg12.ts; the file name cannot contain a slash.
         */
        private val SEGMENT_PATH = Regex("^/s/([A-Za-z0-9_-]+)/([^/]+\\.ts)$")
        /**
         * Ids must have at least 4 URL-safe Base64 characters.
         */
        private val VOD_PATH = Regex("^/v/([A-Za-z0-9_-]{4,})$")
    }
}
