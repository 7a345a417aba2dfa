// Stand-in for an IPTV provider's Xtream panel (player_api.php, get.php, /live /movie /series URLs), served on 127.0.0.1 from stubs/data; also the public XMLTV guides (/xmltv/).
package com.welvivel.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/**
 * Xtream panel over the data files in [dataDir]: one account, live channels with a generated
 * programme guide, films and series. All times (expiry, added, programmes, HLS window) follow the clock.
 */
class IptvStub(port: Int = 0, private val dataDir: File = File("stubs/data")) {

    /** A request as routes see it: the raw path and the decoded query. */
    class Request(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String> = emptyMap())
    class Response(val code: Int, val type: String, val body: ByteArray, val headers: Map<String, String> = emptyMap())

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port
    val base: String get() = "http://127.0.0.1:$port"

    private fun load(name: String) = JSONObject(File(dataDir, name).readText())
    private val account = load("account.json")
    private val live = load("live.json")
    private val vod = load("vod.json")
    private val shows = load("series.json")
    private val user = account.getString("username")
    private val pass = account.getString("password")

    private val channels = live.getJSONArray("channels").objects()
    private val films = vod.getJSONArray("films").objects()
    private val series = shows.getJSONArray("series").objects()
    /** Episode id -> its series; ids are series id + season + two-digit number (2001 S1E2 = 2001102). */
    private val episodes = HashMap<String, JSONObject>()
    private val zone = ZoneId.systemDefault()
    private val clockFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(zone)
    /** Stream key -> last second it was requested; [ACTIVE_SEC] old requests no longer count as connections. */
    private val lastPlayed = ConcurrentHashMap<String, Long>()
    private val executor = Executors.newCachedThreadPool { Thread(it, "iptv-stub").apply { isDaemon = true } }
    private val routes = CopyOnWriteArrayList<Pair<String, (Request) -> Response?>>()

    init {
        for (s in series) forEpisodes(s) { id, _, _, _ -> episodes[id] = s }
        route("/player_api.php", ::playerApi)
        // The type parameter is never read, so every list carries tvg-id, tvg-logo and
        // group-title. A real panel adds those attributes only for type=m3u_plus and gives bare
        // #EXTINF lines for type=m3u.
        route("/get.php") { r -> if (authorised(r.query["username"], r.query["password"])) m3u(if (r.query["output"] == "m3u8") "m3u8" else "ts") else text(401, "") }
        route("/playlist.m3u") { m3u("m3u8") }
        route("/xmltv/", ::xmltv)
        route("/live/") { r -> stream(r) { id -> channels.find { it.getString("id") == id.substringBefore('_') } } }
        route("/movie/") { r -> stream(r) { id -> films.find { it.getString("id") == id } } }
        route("/series/") { r -> stream(r) { id -> episodes[id] } }
        route("/img/", ::image)
        route("/movie/", ::mediaFile)
        route("/series/", ::mediaFile)
        server.createContext("/") { handle(it) }
        server.executor = executor
    }

    fun start() = server.start()
    fun stop() { server.stop(0); executor.shutdown() }

    /** The Xtream list URL the app is configured with (Settings builds the same form). */
    fun xtreamUrl(): String = "$base/get.php?username=${enc(user)}&password=${enc(pass)}&type=m3u_plus&output=ts"

    /** A plain M3U playlist of the same live channels. */
    fun m3uUrl(): String = "$base/playlist.m3u"

    /**
     * Adds a handler for paths starting with [prefix]. Routes are asked in the order they were added;
     * a null answer passes the request on to the next one, and when none answers it is a 404. The
     * stream routes answer 401/404 themselves and pass on valid requests they have no media for
     * (live .ts and segments, films, episodes), so a media route added later only sees those.
     */
    fun route(prefix: String, handler: (Request) -> Response?) { routes.add(prefix to handler) }

    private fun handle(ex: HttpExchange) {
        val uri = ex.requestURI
        val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=')) }
        val req = Request(ex.requestMethod, uri.rawPath, query, ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() })
        val res = try {
            routes.firstNotNullOfOrNull { (prefix, h) -> if (req.path.startsWith(prefix)) h(req) else null }
                ?: text(404, "not found")
        } catch (t: Throwable) {
            text(500, t.toString())
        }
        ex.responseHeaders.add("Content-Type", res.type)
        res.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        val noBody = req.method == "HEAD" || res.body.isEmpty()
        ex.sendResponseHeaders(res.code, if (noBody) -1 else res.body.size.toLong())
        if (!noBody) ex.responseBody.write(res.body)
        ex.close()
    }

    // --- player_api.php ------------------------------------------------------------------------

    private fun playerApi(r: Request): Response {
        if (!authorised(r.query["username"], r.query["password"])) {
            return json(JSONObject().put("user_info", JSONObject().put("auth", 0)))
        }
        val now = System.currentTimeMillis() / 1000
        val out: Any = when (r.query["action"]) {
            null, "" -> accountInfo(now)
            "get_live_categories" -> categories(live)
            "get_live_streams" -> JSONArray(channels.mapIndexed { i, c -> liveStream(c, i) })
            "get_vod_categories" -> categories(vod)
            "get_vod_streams" -> JSONArray(films.mapIndexed { i, f -> vodStream(f, i, now) })
            "get_series_categories" -> categories(shows)
            "get_series" -> JSONArray(series.mapIndexed { i, s -> seriesFields(s, now).put("num", i + 1).put("series_id", s.getInt("id")) })
            "get_vod_info" -> films.find { it.getString("id") == r.query["vod_id"] }?.let { vodInfo(it, now) } ?: JSONArray()
            "get_series_info" -> series.find { it.getString("id") == r.query["series_id"] }?.let { seriesInfo(it, now) } ?: JSONArray()
            "get_short_epg" -> epg(r.query["stream_id"], now, r.query["limit"]?.toLongOrNull() ?: 4)
            "get_simple_data_table" -> epg(r.query["stream_id"], now, null)
            else -> JSONArray()
        }
        return json(out)
    }

    private fun accountInfo(now: Long) = JSONObject()
        .put("user_info", JSONObject()
            .put("username", user).put("password", pass).put("message", "").put("auth", 1)
            .put("status", account.getString("status"))
            .put("exp_date", (now + account.getLong("valid_days") * DAY).toString())
            .put("is_trial", account.optInt("is_trial").toString())
            .put("active_cons", lastPlayed.values.count { it >= now - ACTIVE_SEC }.toString())
            .put("created_at", (now - account.getLong("created_days_ago") * DAY).toString())
            .put("max_connections", account.getInt("max_connections").toString())
            .put("allowed_output_formats", account.getJSONArray("formats")))
        .put("server_info", JSONObject()
            .put("url", "127.0.0.1").put("port", port.toString()).put("https_port", "")
            .put("server_protocol", "http").put("rtmp_port", "").put("timezone", zone.id)
            .put("timestamp_now", now).put("time_now", clockFmt.format(Instant.ofEpochSecond(now))))

    private fun categories(doc: JSONObject) = JSONArray(doc.getJSONArray("categories").objects().map {
        JSONObject().put("category_id", it.getString("id")).put("category_name", it.getString("name")).put("parent_id", 0)
    })

    private fun liveStream(c: JSONObject, i: Int) = JSONObject()
        .put("num", i + 1).put("name", c.getString("name")).put("stream_type", "live").put("stream_id", c.getInt("id"))
        .put("stream_icon", img("logo", c.getString("name"))).put("epg_channel_id", c.opt("epg") ?: JSONObject.NULL)
        .put("is_adult", adult(c)).put("category_id", c.getString("cat")).put("tv_archive", 0)

    private fun vodStream(f: JSONObject, i: Int, now: Long) = JSONObject()
        .put("num", i + 1).put("name", f.getString("name")).put("stream_type", "movie").put("stream_id", f.getInt("id"))
        .put("stream_icon", img("poster", f.getString("name")))
        .put("rating", f.getDouble("rating").toString()).put("rating_5based", f.getDouble("rating") / 2)
        .put("added", (now - f.getLong("added_days_ago") * DAY).toString()).put("is_adult", adult(f))
        .put("category_id", f.getString("cat")).put("container_extension", f.getString("ext"))
        .put("year", f.getInt("year").toString())

    private fun vodInfo(f: JSONObject, now: Long): JSONObject {
        val name = f.getString("name")
        val min = f.getInt("min")
        return JSONObject()
            .put("info", JSONObject()
                .put("name", name).put("movie_image", img("poster", name)).put("cover_big", img("poster", name))
                .put("backdrop_path", JSONArray().put(img("backdrop", name)))
                .put("plot", f.getString("plot")).put("genre", f.getString("genre"))
                .put("director", f.getString("director")).put("cast", f.getString("cast"))
                .put("releasedate", "${f.getInt("year")}-01-01").put("duration_secs", min * 60).put("duration", hms(min))
                .put("rating", f.getDouble("rating").toString()).put("youtube_trailer", f.optString("trailer")))
            .put("movie_data", vodStream(f, 0, now).apply { remove("num") })
    }

    /** The fields get_series gives per series, which get_series_info repeats as its `info`. */
    private fun seriesFields(s: JSONObject, now: Long): JSONObject {
        val name = s.getString("name")
        return JSONObject()
            .put("name", name).put("cover", img("poster", name)).put("plot", s.getString("plot"))
            .put("cast", s.getString("cast")).put("director", s.getString("director")).put("genre", s.getString("genre"))
            .put("releaseDate", "${s.getInt("year")}-01-01").put("last_modified", (now - s.getLong("modified_days_ago") * DAY).toString())
            .put("rating", s.getDouble("rating").toString()).put("rating_5based", s.getDouble("rating") / 2)
            .put("backdrop_path", JSONArray().put(img("backdrop", name))).put("youtube_trailer", "")
            .put("episode_run_time", s.getInt("min").toString()).put("category_id", s.getString("cat")).put("is_adult", adult(s))
    }

    private fun seriesInfo(s: JSONObject, now: Long): JSONObject {
        val name = s.getString("name")
        val seasons = JSONArray()
        val eps = JSONObject()
        forEpisodes(s) { id, season, n, title ->
            if (!eps.has("$season")) {
                eps.put("$season", JSONArray())
                seasons.put(JSONObject().put("season_number", season).put("name", "Seizoen $season")
                    .put("episode_count", s.getJSONObject("seasons").getJSONArray("$season").length()).put("cover", img("poster", name)))
            }
            eps.getJSONArray("$season").put(JSONObject()
                .put("id", id).put("episode_num", n).put("season", season)
                .put("title", "$name - S${"%02d".format(season)}E${"%02d".format(n)} - $title").put("container_extension", s.getString("ext"))
                .put("info", JSONObject().put("movie_image", img("still", "$name $id"))
                    .put("duration_secs", s.getInt("min") * 60).put("duration", hms(s.getInt("min")))))
        }
        return JSONObject().put("seasons", seasons).put("info", seriesFields(s, now)).put("episodes", eps)
    }

    private fun forEpisodes(s: JSONObject, each: (id: String, season: Int, n: Int, title: String) -> Unit) {
        val seasons = s.getJSONObject("seasons")
        for (key in seasons.keys().asSequence().sortedBy { it.toInt() }) {
            val titles = seasons.getJSONArray(key)
            for (i in 0 until titles.length()) each("${s.getInt("id")}$key${"%02d".format(i + 1)}", key.toInt(), i + 1, titles.getString(i))
        }
    }

    // --- programme guide -----------------------------------------------------------------------

    /**
     * The channel's template cycled from each local midnight, yesterday to tomorrow. [limit] set: the
     * short EPG (programmes not yet over, at most [limit]); null: the day table with now_playing.
     */
    private fun epg(streamId: String?, now: Long, limit: Long?): JSONObject {
        val ch = channels.find { it.getString("id") == streamId }
        val template = ch?.optString("epg")?.let { live.getJSONObject("epg").optJSONArray(it) }?.objects().orEmpty()
        val listings = JSONArray()
        if (ch != null && template.isNotEmpty()) {
            val today = LocalDate.now(zone)
            var shown = 0L
            for (day in -1L..1L) {
                var t = today.plusDays(day).atStartOfDay(zone).toEpochSecond()
                val midnight = today.plusDays(day + 1).atStartOfDay(zone).toEpochSecond()
                var i = 0
                while (t < midnight) {
                    val p = template[i++ % template.size]
                    val stop = minOf(t + p.getLong("m") * 60, midnight)
                    if (limit == null || (stop > now && shown++ < limit)) {
                        val o = JSONObject().put("id", "${ch.getString("id")}$t").put("epg_id", ch.getString("id"))
                            .put("title", b64(p.getString("t"))).put("lang", "nl")
                            .put("start", clockFmt.format(Instant.ofEpochSecond(t))).put("end", clockFmt.format(Instant.ofEpochSecond(stop)))
                            .put("description", b64(p.getString("d"))).put("channel_id", ch.getString("epg"))
                            .put("start_timestamp", t.toString()).put("stop_timestamp", stop.toString())
                        if (limit == null) o.put("now_playing", if (now in t until stop) 1 else 0).put("has_archive", 0)
                        listings.put(o)
                    }
                    t = stop
                }
            }
        }
        return JSONObject().put("epg_listings", listings)
    }

    /**
     * `/xmltv/NAME`: the public XMLTV guides' stand-in, the live channels that have a guide with the
     * same programmes as [epg] (yesterday to tomorrow); gzipped when NAME ends with `.gz`.
     */
    private fun xmltv(r: Request): Response {
        val fmt = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(zone)
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;")
        val xml = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n")
        val guided = channels.filter { live.getJSONObject("epg").has(it.optString("epg")) }
        for (c in guided) xml.append("<channel id=\"${c.getString("epg")}\"><display-name>${esc(c.getString("name"))}</display-name></channel>\n")
        for (c in guided) {
            val template = live.getJSONObject("epg").getJSONArray(c.getString("epg")).objects()
            for (day in -1L..1L) {
                var t = LocalDate.now(zone).plusDays(day).atStartOfDay(zone).toEpochSecond()
                val midnight = LocalDate.now(zone).plusDays(day + 1).atStartOfDay(zone).toEpochSecond()
                var i = 0
                while (t < midnight) {
                    val p = template[i++ % template.size]
                    val stop = minOf(t + p.getLong("m") * 60, midnight)
                    xml.append("<programme start=\"${fmt.format(Instant.ofEpochSecond(t))}\" stop=\"${fmt.format(Instant.ofEpochSecond(stop))}\" ")
                        .append("channel=\"${c.getString("epg")}\"><title>${esc(p.getString("t"))}</title><desc>${esc(p.getString("d"))}</desc></programme>\n")
                    t = stop
                }
            }
        }
        val body = xml.append("</tv>\n").toString().toByteArray()
        if (!r.path.endsWith(".gz")) return Response(200, "application/xml", body)
        return Response(200, "application/gzip", ByteArrayOutputStream().also { o -> java.util.zip.GZIPOutputStream(o).use { it.write(body) } }.toByteArray())
    }

    // --- get.php / playlist.m3u ----------------------------------------------------------------

    private fun m3u(ext: String): Response {
        val groups = live.getJSONArray("categories").objects().associate { it.getString("id") to it.getString("name") }
        val body = buildString {
            append("#EXTM3U\n")
            for (c in channels) {
                val name = c.getString("name")
                append("#EXTINF:-1 tvg-id=\"${c.optString("epg")}\" tvg-name=\"$name\" tvg-logo=\"${img("logo", name)}\" ")
                append("group-title=\"${groups[c.getString("cat")].orEmpty()}\",$name\n")
                append("$base/live/${enc(user)}/${enc(pass)}/${c.getString("id")}.$ext\n")
            }
        }
        return Response(200, "audio/x-mpegurl", body.toByteArray())
    }

    // --- stream URLs ---------------------------------------------------------------------------

    /**
     * `/{live|movie|series}/USER/PASS/FILE`: wrong login 401, unknown id 404, a live `.m3u8` gets a
     * sliding HLS window of three [SEGMENT_SEC] segments named `<id>_<seq>.ts` (the panel naming
     * HlsRewriter expects); other valid requests are passed on (null) to a media route.
     */
    private fun stream(r: Request, find: (String) -> JSONObject?): Response? {
        val parts = r.path.split('/')
        if (parts.size != 5) return null
        if (!authorised(dec(parts[2]), dec(parts[3]))) return text(401, "")
        val id = parts[4].substringBefore('.')
        find(id) ?: return text(404, "unknown stream $id")
        val now = System.currentTimeMillis() / 1000
        lastPlayed["${parts[1]}:${id.substringBefore('_')}"] = now
        if (parts[1] != "live" || !parts[4].endsWith(".m3u8")) return null
        val seq = now / SEGMENT_SEC - 2
        val body = buildString {
            append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$SEGMENT_SEC\n#EXT-X-MEDIA-SEQUENCE:$seq\n")
            for (n in seq until seq + 3) append("#EXTINF:$SEGMENT_SEC.000,\n${id}_$n.ts\n")
        }
        return Response(200, "application/vnd.apple.mpegurl", body.toByteArray())
    }

    /** `/img/KIND/NAME.png`: a solid colour per name, in the shape of a logo, poster, backdrop or still. */
    private fun image(r: Request): Response? {
        val parts = r.path.split('/')
        val (w, h) = IMAGE_SIZES[parts.getOrNull(2)] ?: return null
        val rgb = (parts.last().hashCode() and 0xFFFFFF) or 0x303030
        val picture = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, w, h, IntArray(w * h) { rgb }, 0, w) }
        return Response(200, "image/png", ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray())
    }

    /**
     * A film or episode file (reached only for valid ones, see [stream]): [MEDIA_BYTES] bytes, a short real
     * MP4 ([IptvMedia.film]) followed by a fixed pattern, with HTTP ranges (`bytes=a-b`, `bytes=a-`, `bytes=-n`) answered as 206.
     */
    private fun mediaFile(r: Request): Response {
        val range = r.headers["range"]?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
        val size = MEDIA_BYTES
        val (from, to) = when {
            range == null -> 0L to size - 1
            range.groupValues[1].isEmpty() -> (size - range.groupValues[2].toLong()).coerceAtLeast(0) to size - 1
            else -> range.groupValues[1].toLong() to (range.groupValues[2].toLongOrNull() ?: (size - 1)).coerceAtMost(size - 1)
        }
        if (from > to) return Response(416, "text/plain", ByteArray(0), mapOf("Content-Range" to "bytes */$size"))
        val body = ByteArray((to - from + 1).toInt()) { (from + it).let { p -> if (p < media.film.size) media.film[p.toInt()] else (p * 31 % 251).toByte() } }
        val headers = mapOf("Accept-Ranges" to "bytes") + if (range != null) mapOf("Content-Range" to "bytes $from-$to/$size") else emptyMap()
        return Response(if (range != null) 206 else 200, "video/mp4", body, headers)
    }

    // --- helpers -------------------------------------------------------------------------------

    private fun authorised(u: String?, p: String?) = u == user && p == pass
    private fun adult(o: JSONObject) = if (o.optBoolean("adult")) 1 else 0
    private fun img(kind: String, name: String) =
        "$base/img/$kind/${name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')}.png"
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
    private fun hms(min: Int) = "%02d:%02d:00".format(min / 60, min % 60)
    private fun json(o: Any) = Response(200, "application/json", o.toString().toByteArray())
    private fun text(code: Int, s: String) = Response(code, "text/plain", s.toByteArray())
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    private fun dec(s: String) = runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s)
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    /** The media behind the stream URLs (live segments and .ts streams, the film bytes): see [IptvMedia]. */
    val media = IptvMedia(this, File(dataDir, "media"))

    private companion object {
        const val DAY = 86_400L
        const val ACTIVE_SEC = 30L
        const val SEGMENT_SEC = 6L
        const val MEDIA_BYTES = 3L * 1024 * 1024
        val IMAGE_SIZES = mapOf("logo" to (96 to 96), "poster" to (200 to 300), "backdrop" to (320 to 180), "still" to (320 to 180))
    }
}

/** Runs the stand-in on its own (optional port argument) and prints the URLs to configure. */
fun main(args: Array<String>) {
    val stub = IptvStub(args.firstOrNull()?.toInt() ?: 0).apply { start() }
    println(stub.xtreamUrl())
    println(stub.m3uUrl())
    Thread.currentThread().join()
}
