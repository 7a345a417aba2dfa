package com.welvivel.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Ondersteunt Xtream-Codes provider-accounts (de gangbare lijst-URL van IPTV-
 * abonnementen): http://host/get.php?username=U&password=P&type=m3u_plus[...]
 *
 * In plaats van de M3U-tekst te downloaden gebruiken we direct de
 * player_api.php JSON-endpoints, die ook de categorieën leveren. De live-stream
 * URL's worden in het Xtream-formaat samengesteld:
 *   /live/username/password/STREAM_ID.m3u8
 */
object Xtream {

    data class Credentials(val base: String, val user: String, val pass: String)

    /** Herkent een Xtream get.php-URL; anders null (dan de gewone M3U-weg). */
    fun detect(url: String): Credentials? {
        val u = url.trim()
        if (!(u.startsWith("http://") || u.startsWith("https://"))) return null

        val q = u.indexOf('?')
        if (q < 0) return null
        val path = u.substring(0, q)
        if (!path.contains("get.php") && !path.contains("player_api.php")) return null

        val params = HashMap<String, String>()
        for (pair in u.substring(q + 1).split('&')) {
            val eq = pair.indexOf('=')
            // Pairs with no '=' or with an empty key are ignored.
            if (eq <= 0) continue
            val k = pair.substring(0, eq)
            // If a value has a malformed percent escape, URLDecoder throws, and the raw undecoded
            // value is kept. A '+' decodes to a space.
            val v = runCatching { URLDecoder.decode(pair.substring(eq + 1), "UTF-8") }
                .getOrElse { pair.substring(eq + 1) }
            // When a parameter is repeated, the last occurrence wins.
            params[k] = v
        }
        val user = params["username"] ?: return null
        val pass = params["password"] ?: return null
        if (user.isBlank() || pass.isBlank()) return null

        /**
         * startsWith is case-sensitive, so an upper-case scheme is already rejected by the check
         * above.
         */
        val scheme = if (path.startsWith("https://")) "https" else "http"
        val host = path.removePrefix("https://").removePrefix("http://").substringBefore('/')
        if (host.isBlank()) return null

        return Credentials("$scheme://$host", user, pass)
    }

    /**
     * User and password are URL-encoded because they may contain characters such as '&' or '='.
     */
    private fun api(c: Credentials): String =
        "${c.base}/player_api.php?username=${enc(c.user)}&password=${enc(c.pass)}"

    /**
     * Controleert de Xtream-accountgegevens **zonder** de livekanalenlijst te
     * downloaden. Gooit bij een vervallen / geblokkeerd account de gedetailleerde
     * reden, en doet verder niets als het account geldig lijkt.
     */
    fun checkAccount(creds: Credentials) {
        val resp = httpGet(api(creds)).trim()
        if (!resp.startsWith("{")) {
            throw XtreamException(ListErrorKind.UNKNOWN, null, "geen accountgegevens")
        }
        val user = try {
            JSONObject(resp)
        } catch (e: Throwable) {
            throw XtreamException(ListErrorKind.UNKNOWN, null, "ongeldig antwoord", e)
        }
        ListErrors.fromUserInfo(user.optJSONObject("user_info"))?.let { throw it }
    }

    /**
     * Valideert een `player_api.php`-antwoord en geeft de stroom-lijst terug. Geeft een
     * **geldig leeg** antwoord (lege string / 'null') een lege array, gooit bij een
     * **providerfout-envelope** een [XtreamException] met de reden, en bij een
     * onbruikbaar antwoord een algemene fout. Een object wordt omgezet naar een
     * array van zijn object-waarden.
     */
    internal fun parseArrayBody(body: String): JSONArray {
        val trimmed = body.trim()
        // A literal "null" body counts as a valid empty list, not an error.
        if (trimmed.isEmpty() || trimmed == "null") return JSONArray()
        if (trimmed.startsWith("[")) return JSONArray(trimmed)
        if (!trimmed.startsWith("{")) {
            throw XtreamException(ListErrorKind.UNKNOWN, null, "geen JSON-lijst")
        }
        // A top-level object is checked for a provider error envelope before its values are
        // collected. Only values that are JSON objects become list items, and other values are
        // dropped.
        val obj = JSONObject(trimmed)
        ListErrors.fromUserInfo(obj.optJSONObject("user_info"))?.let { throw it }
        val arr = JSONArray()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val child = obj.optJSONObject(keys.next())
            if (child != null) arr.put(child)
        }
        return arr
    }

    private fun apiArray(url: String): JSONArray = parseArrayBody(httpGet(url))

    /** Categorie-id → naam uit een get_*_categories antwoord. */
    internal fun parseCategories(arr: JSONArray): Map<String, String> {
        val map = HashMap<String, String>(arr.length() * 2)
        for (i in 0 until arr.length()) {
            val c = arr.optJSONObject(i) ?: continue
            // A missing category_id maps under the empty string. If an id appears twice, the later
            // name wins.
            map[c.optString("category_id")] = c.optString("category_name").trim()
        }
        return map
    }

    fun fetchChannels(creds: Credentials): List<Channel> {
        val base = api(creds)
        val resp = httpGet(base).trim()
        if (!resp.startsWith("{")) {
            throw XtreamException(ListErrorKind.UNKNOWN, null, "geen accountgegevens")
        }
        val account = try {
            JSONObject(resp)
        } catch (e: Throwable) {
            throw XtreamException(ListErrorKind.UNKNOWN, null, "ongeldig antwoord", e)
        }
        ListErrors.fromUserInfo(account.optJSONObject("user_info"))?.let { throw it }

        // The account is checked first, so an account error is thrown before the category and
        // stream lists are downloaded.
        val categories = parseCategories(apiArray("$base&action=get_live_categories"))
        val streams = apiArray("$base&action=get_live_streams")
        AppLog.i("Xtream", "API: ${categories.size} categorieën, ${streams.length()} streams")
        return parseLiveStreams(streams, categories, creds)
    }

    internal fun parseLiveStreams(
        streams: JSONArray,
        catMap: Map<String, String>,
        creds: Credentials
    ): List<Channel> {
        val channels = ArrayList<Channel>(streams.length())
        for (i in 0 until streams.length()) {
            val s = streams.optJSONObject(i) ?: continue
            val id = s.optString("stream_id")
            if (id.isBlank()) continue
            val name = s.optString("name").ifBlank { AppText.get(R.string.misc_name_channel_id, "Kanaal $id", id) }
            // group is null when the stream's category_id has no entry in the category map.
            channels.add(
                Channel(
                    name = name,
                    url = liveUrl(creds, id),
                    group = catMap[s.optString("category_id")],
                    logo = s.optString("stream_icon").ifBlank { null },
                    adult = ListAdult.flag(s.opt("is_adult"))
                )
            )
        }
        return channels
    }

    /**
     * Only user and password are encoded, and streamId is inserted as it is. With user "a b", pass
     * "p" and id 42 the result is base + "/live/a+b/p/42.m3u8".
     */
    fun liveUrl(creds: Credentials, streamId: String): String =
        "${creds.base}/live/${enc(creds.user)}/${enc(creds.pass)}/$streamId.m3u8"

    /** Downloadt alle films via get_vod_streams (plus categorie-namen). */
    fun fetchVod(creds: Credentials): List<Channel> {
        val base = api(creds)
        val categories = parseCategories(apiArray("$base&action=get_vod_categories"))
        val movies = parseVodStreams(apiArray("$base&action=get_vod_streams"), categories, creds)
        AppLog.i("Vod", "API: ${categories.size} categorieën, ${movies.size} films")
        // An empty film list triggers an account check, so an expired or blocked account throws
        // its detailed reason instead of looking like an empty catalogue. If the account seems
        // valid, the empty list is returned.
        return movies.ifEmpty { checkAccount(creds); movies }
    }

    /**
     * Zelfde als [fetchVod], maar ook de **toevoeg-tijdstempels** (key `movie:<stream_id>` →
     * epoch) uit hetzelfde `get_vod_streams`-antwoord, zonder een tweede download van de
     * films-lijst.
     */
    fun fetchVodWithAdded(creds: Credentials): Pair<List<Channel>, Map<String, Long>> {
        val base = api(creds)
        val categories = parseCategories(apiArray("$base&action=get_vod_categories"))
        val arr = apiArray("$base&action=get_vod_streams")
        val movies = parseVodStreams(arr, categories, creds)
        AppLog.i("Vod", "API: ${categories.size} categorieën, ${movies.size} films")
        // As in fetchVod, an empty film list is checked against the account before it is returned.
        // The added timestamps are taken from the same array, so no second request is made.
        if (movies.isEmpty()) checkAccount(creds)
        val added = parseVodAdded(arr)
        return movies to added
    }

    /** Films → `movie:<stream_id>` → `added` epoch. */
    internal fun parseVodAdded(streams: JSONArray): Map<String, Long> {
        val map = HashMap<String, Long>(streams.length() * 2)
        for (i in 0 until streams.length()) {
            val s = streams.optJSONObject(i) ?: continue
            val id = s.optString("stream_id")
            if (id.isBlank()) continue
            // Only films with a usable added value get a "movie:<id>" key, so the map can be
            // smaller than the film list.
            VodMeta.epoch(s.opt("added"))?.let { map["movie:$id"] = it }
        }
        return map
    }

    internal fun parseVodStreams(
        streams: JSONArray,
        catMap: Map<String, String>,
        creds: Credentials
    ): List<Channel> {
        val channels = ArrayList<Channel>(streams.length())
        for (i in 0 until streams.length()) {
            val s = streams.optJSONObject(i) ?: continue
            val id = s.optString("stream_id")
            if (id.isBlank()) continue
            // If container_extension is missing or blank, the extension defaults to mp4.
            val ext = s.optString("container_extension").ifBlank { "mp4" }
            val title = s.optString("name").ifBlank { AppText.get(R.string.misc_name_movie_id, "Film $id", id) }
            // Geef naast `year` ook de datumvelden (`releaseDate`/`release_date`) door
            // aan VodMeta.year, samen met de titel.
            channels.add(
                Channel(
                    name = title,
                    url = "${creds.base}/movie/${enc(creds.user)}/${enc(creds.pass)}/$id.$ext",
                    group = catMap[s.optString("category_id")],
                    logo = s.optString("stream_icon").ifBlank { null },
                    adult = ListAdult.flag(s.opt("is_adult")),
                    year = VodMeta.year(s.opt("year"), title, s.opt("releaseDate") ?: s.opt("release_date")),
                    rating = VodMeta.rating(s.opt("rating"), s.opt("rating_5based"))
                )
            )
        }
        return channels
    }

    /** Downloadt alle series-mappen via get_series (zonder afleveringen). */
    fun fetchSeries(creds: Credentials): List<Series> {
        val base = api(creds)
        val categories = parseCategories(apiArray("$base&action=get_series_categories"))
        val series = parseSeriesList(apiArray("$base&action=get_series"), categories)
        AppLog.i("Series", "API: ${categories.size} categorieën, ${series.size} series")
        // An empty series list runs the account check, so an account error throws instead of
        // returning an empty result.
        return series.ifEmpty { checkAccount(creds); series }
    }

    internal fun parseSeriesList(arr: JSONArray, catMap: Map<String, String>): List<Series> {
        val out = ArrayList<Series>(arr.length())
        for (i in 0 until arr.length()) {
            val s = arr.optJSONObject(i) ?: continue
            val id = s.optString("series_id")
            if (id.isBlank()) continue
            val title = s.optString("name").ifBlank { AppText.get(R.string.misc_name_series_id, "Serie $id", id) }
            // For added, last_modified takes precedence and added is only used when
            // last_modified gives no epoch.
            out.add(
                Series(
                    id = id,
                    name = title,
                    group = catMap[s.optString("category_id")],
                    logo = s.optString("cover").ifBlank { null },
                    adult = ListAdult.flag(s.opt("is_adult")),
                    year = VodMeta.year(s.opt("year"), title, s.opt("release_date") ?: s.opt("releaseDate")),
                    rating = VodMeta.rating(s.opt("rating"), s.opt("rating_5based")),
                    genre = s.optString("genre").trim().ifBlank { null },
                    added = VodMeta.epoch(s.opt("last_modified")) ?: VodMeta.epoch(s.opt("added")),
                    // series-niveau fanart uit `backdrop_path`
                    backdrop = VodMeta.firstImage(s.opt("backdrop_path"))
                )
            )
        }
        return out
    }

    /** Downloadt alle afleveringen van één serie, gegroepeerd per seizoen. */
    fun fetchSeriesInfo(creds: Credentials, seriesId: String): Map<Int, List<Episode>> =
        fetchSeriesDetail(creds, seriesId).seasons

    /**
     * Volledige detailkaart van één serie: seizoenen + afleveringen plus de
     * `info` (plot, cast, banners). Een antwoord dat geen JSON-object is geeft
     * een leeg resultaat; een accountfout gooit.
     */
    fun fetchSeriesDetail(creds: Credentials, seriesId: String): SeriesDetail {
        val resp = httpGet("${api(creds)}&action=get_series_info&series_id=${enc(seriesId)}").trim()
        // Unlike fetchChannels, a body that is not an object gives an empty detail here instead of
        // throwing. A body that starts with "{" but is not valid JSON still throws from
        // JSONObject.
        if (!resp.startsWith("{")) return SeriesDetail()
        val obj = JSONObject(resp)
        ListErrors.fromUserInfo(obj.optJSONObject("user_info"))?.let { throw it }
        val detail = parseSeriesDetail(obj)
        val episodes = detail.seasons.values.sumOf { it.size }
        AppLog.i("Series", "Serie $seriesId: ${detail.seasons.size} seizoenen, $episodes afleveringen")
        return detail
    }

    /** `get_series_info`-antwoord → seizoenen met afleveringen + info-velden. */
    internal fun parseSeriesDetail(json: JSONObject): SeriesDetail {
        val info = json.optJSONObject("info")
        val epsObj = json.optJSONObject("episodes")
        // A sorted map keeps seasons in ascending numeric order, whatever order the keys have in
        // the JSON. Season keys that are not numbers are skipped below.
        val seasons = sortedMapOf<Int, List<Episode>>()
        if (epsObj != null) {
            val keys = epsObj.keys()
            while (keys.hasNext()) {
                val seasonKey = keys.next()
                val season = seasonKey.toIntOrNull() ?: continue
                val eps = epsObj.optJSONArray(seasonKey) ?: continue
                val list = ArrayList<Episode>(eps.length())
                for (i in 0 until eps.length()) {
                    val e = eps.optJSONObject(i) ?: continue
                    // Episodes without an id are skipped. The fallback title number i + 1 counts
                    // positions in the raw array, so skipped entries still take up a number.
                    val id = e.optString("id"); if (id.isBlank()) continue
                    // Een prefix als "Serie - S01E02 - " wordt van de titel gehaald;
                    // blijft er dan niets over, dan geldt de oorspronkelijke titel.
                    val title = e.optString("title").ifBlank { AppText.get(R.string.misc_name_episode, "Aflevering ${i + 1}", i + 1) }
                        .replace(Regex("^.*? - S\\d+E\\d+ - "), "").ifBlank { e.optString("title").ifBlank { AppText.get(R.string.misc_name_episode, "Aflevering ${i + 1}", i + 1) } }
                    val episodeInfo = e.optJSONObject("info")
                    list.add(
                        Episode(
                            id = id,
                            title = title,
                            season = season,
                            episode = e.optString("episode_num").toIntOrNull()
                                ?: e.optString("episode").toIntOrNull()
                                ?: (i + 1),
                            ext = e.optString("container_extension").ifBlank { "mp4" },
                            image = episodeInfo?.let { text(it, "movie_image") ?: text(it, "cover_big") },
                            durationMin = episodeInfo?.let { VodMeta.durationMinutes(it.opt("duration_secs"), it.opt("duration")) },
                            plot = episodeInfo?.let { text(it, "plot") }
                        )
                    )
                }
                // The episode number comes from episode_num, then episode, then the array
                // position. Sorting by it is stable, so episodes with the same number keep their
                // array order.
                seasons[season] = list.sortedBy { it.episode }
            }
        }
        return SeriesDetail(
            plot = info?.let { text(it, "plot") },
            genre = info?.let { text(it, "genre") },
            year = info?.let { VodMeta.year(null, it.optString("name"), it.opt("releaseDate") ?: it.opt("release_date")) },
            rating = info?.let { VodMeta.rating(it.opt("rating"), it.opt("rating_5based")) },
            cover = info?.let { text(it, "cover") },
            seasons = seasons,
            backdrop = info?.let { VodMeta.firstImage(it.opt("backdrop_path")) },
            trailer = info?.let { VodMeta.trailerUrl(text(it, "youtube_trailer")) },
            director = info?.let { text(it, "director") },
            cast = info?.let { text(it, "cast") ?: text(it, "actors") }
        )
    }

    /**
     * Film-detail via `get_vod_info`. Zelfde regel als de seriekant: een antwoord
     * dat geen JSON-object is geeft een lege [VodInfo], een accountfout gooit.
     */
    fun fetchVodInfo(creds: Credentials, streamId: String): VodInfo {
        val resp = httpGet("${api(creds)}&action=get_vod_info&vod_id=${enc(streamId)}").trim()
        if (!resp.startsWith("{")) return VodInfo()
        val obj = JSONObject(resp)
        ListErrors.fromUserInfo(obj.optJSONObject("user_info"))?.let { throw it }
        return VodInfo.parse(obj)
    }

    /** Standaard Xtream-URL voor een aflevering. */
    fun episodeUrl(creds: Credentials, episode: Episode): String =
        "${creds.base}/series/${enc(creds.user)}/${enc(creds.pass)}/${episode.id}.${episode.ext}"

    /**
     * Bouwt credentials uit de opgeslagen lijst-URL in de voorkeuren. Null als
     * er geen URL is opgeslagen of die geen Xtream-accountdeel bevat (gewone
     * M3U-lijst).
     */
    fun fromPrefs(context: Context): Credentials? {
        val stored = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getString("playlist_url", null) ?: return null
        // A blank stored URL is treated the same as no stored URL.
        if (stored.isBlank()) return null
        return detect(stored)
    }

    /** Tekstveld dat ook écht `null` (= ontbrekend) kán zijn. */
    private fun text(o: JSONObject, key: String): String? {
        val v = o.opt(key) ?: return null
        // A JSON null, a nested object or a nested array counts as missing. Other values are
        // turned into text, so the number 2019 becomes "2019".
        if (v === JSONObject.NULL || v is JSONObject || v is JSONArray) return null
        val s = v.toString().trim()
        // The text "null" is also treated as missing, the same as an empty string.
        if (s.isEmpty() || s == "null") return null
        return s
    }

    /**
     * URLEncoder turns a space into '+', so "a b&c" becomes "a+b%26c". If encoding fails, the raw
     * string is used.
     */
    private fun enc(s: String): String =
        runCatching { URLEncoder.encode(s, "UTF-8") }.getOrDefault(s)
}
