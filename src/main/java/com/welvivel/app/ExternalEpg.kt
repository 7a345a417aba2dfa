package com.welvivel.app

import java.io.File
import java.io.FilterInputStream
import java.io.InputStream
import java.text.Normalizer
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Extra open XMLTV-gidsen, aanvullend op de provider-gids. Er zijn meerdere
 * bronnen met prioriteit: staat een zender niet in de ene gids, dan wordt de
 * volgende gebruikt.
 *
 * Koppelen gaat op zendernaam, niet op XMLTV-id. Eerst wordt bepaald welke
 * zenders de provider heeft, en uit de bronnen wordt alleen daarvoor iets
 * bewaard (in het geheugen en in de cache op schijf).
 *
 * Verversen per bron hooguit elke 12 uur (36 uur op een bemeterde verbinding).
 * Een bron die niets bruikbaars bevat wordt zelden opnieuw gevraagd.
 */
object ExternalEpg {

    const val MIN_RECOGNISED = 2

    data class Source(val name: String, val url: String, val country: String, val onlyUnmetered: Boolean)

    // Volgorde is de voorkeur.
    val SOURCES = listOf(
        Source("openbare gids NL", "https://epgshare01.online/epgshare01/epg_ripper_NL1.xml.gz", "NL", false),
        Source("openbare gids BE", "https://epgshare01.online/epgshare01/epg_ripper_BE2.xml.gz", "BE", true),
        Source("openbare gids NL 2", "https://www.open-epg.com/files/netherlands1.xml", "NL", true),
    )

    // Kernnamen van zenders die we per land herkennen; bepalen of een bron voor
    // dit land de moeite waard is.
    val KNOWN: Map<String, Set<String>> = mapOf(
        "NL" to setOf(
            "NPO1", "NPO2", "NPO3", "RTL4", "RTL5", "RTL7", "RTL8", "RTLZ", "SBS6", "SBS9",
            "NET5", "VERONICA", "NPOPOLITIEK", "NPOPOLITIEKENNIEUWS", "NPO1EXTRA", "NPO2EXTRA", "NPOZAPP"
        ),
        "BE" to setOf(
            "EEN", "VRT1", "CANVAS", "VRTCANVAS", "KETNET", "VTM", "VTM2", "VTM3", "VTM4",
            "PLAY4", "PLAY5", "PLAY6", "PLAY7", "LAUNE", "TIPIK", "RTLTVI", "CLUBRTL", "PLUG"
        ),
    )

    private class Data(
        val fetchedMs: Long,
        val keys: Map<String, String>,                  // "LAND:kern" -> xmltv id
        val programmes: Map<String, List<Epg.Entry>>,   // xmltv id -> programma's
    )

    private const val DIR = "epg_ext"
    /**
     * 12 h = 43,200,000 ms.
     */
    private const val REFRESH_MS = 12L * 60 * 60 * 1000
    private const val REFRESH_METERED_MS = 36L * 60 * 60 * 1000
    // Bron zonder bruikbare programma's: wekelijks opnieuw.
    private const val USELESS_RETRY_MS = 7L * 24 * 60 * 60 * 1000
    // Bron die een fout gaf (HTTP-fout, timeout, lege response): één uur wachten vooraleer
    // opnieuw te proberen.
    private const val RETRY_AFTER_FAIL_MS = 60L * 60 * 1000
    // Programma's die binnen dit venster in de toekomst liggen blijven in het geheugen;
    // oudere programma's vallen af via het KEEP_BEFORE-venster (zie parse()).
    private const val KEEP_AFTER_SEC = 48L * 60 * 60            // 48u vooruit
    private const val KEEP_BEFORE_SEC = 3L * 60 * 60            // 3u terug

    private val data = HashMap<String, Data>()          // bron-naam -> data
    /**
     * Always replaced as a whole, never changed in place.
     */
    private var streamMap: Map<String, Pair<String, String>> = emptyMap()   // stream-id -> (bron, xmltv)
    private var channels: List<Channel> = emptyList()   // welke zenders we zoeken
    /**
     * Read without the lock, so it is volatile.
     */
    @Volatile
    var version = 0
        private set
    private var busy = false
    private val lastFailMs = HashMap<String, Long>()    // bron-naam -> tijdstip laatste fout
    private var dir: File? = null
    private var appContext: android.content.Context? = null

    fun init(context: android.content.Context) {
        val d = File(context.filesDir, DIR)
        d.mkdirs()
        synchronized(this) { dir = d; appContext = context.applicationContext }
        Thread {
            val keep = SOURCES.map { fileName(it) }.toSet()
            // Drops cache files of sources no longer in SOURCES.
            d.listFiles()?.forEach { f -> if (f.name.endsWith(".json") && f.name !in keep) f.delete() }
            var n = 0
            SOURCES.forEach { s ->
                val f = File(d, fileName(s))
                val old = runCatching { if (f.exists()) decode(f.readText()) else null }.getOrNull() ?: return@forEach
                // Data already fetched from the network is not overwritten by the older file.
                synchronized(this) { if (s.name !in data) data[s.name] = old }
                n += old.programmes.size
            }
            if (n > 0) AppLog.i("Epg", "Extra gids ingelezen: $n zenders")
            // Nog geen zenderlijst geregistreerd: terugvallen op de cache.
            if (synchronized(this) { channels.isEmpty() }) {
                val cached = runCatching { ChannelSource.readCache(context) }.getOrNull()
                if (cached != null) {
                    // Re-checked under the lock, so a list registered meanwhile through register()
                    // wins over the cache.
                    synchronized(this) { if (channels.isEmpty()) channels = cached.filter { it.url.contains("/live/") } }
                }
            }
            remap()
            maybeRefresh()
        }.also { it.isDaemon = true; it.name = "epg-ext-load" }.start()
    }

    /** De provider-zenderlijst bekend maken — dan weten we wat we moeten gaan zoeken. */
    fun register(list: List<Channel>) {
        // Only URLs containing "/live/" are matched against guides.
        synchronized(this) { channels = list.filter { it.url.contains("/live/") } }
        remap()
        maybeRefresh()
    }

    /** Programma's voor deze streamId uit de gids waaraan hij gekoppeld is. */
    fun forStream(streamId: String): List<Epg.Entry> {
        val pair = synchronized(this) { streamMap[streamId] } ?: return emptyList()
        // This is a separate lock from the streamMap lookup. If the data was replaced in between,
        // the lookup yields null and an empty list is returned.
        val programmes = synchronized(this) { data[pair.first]?.programmes?.get(pair.second) }
        return programmes ?: emptyList()
    }

    /** Aantal provider-zenders waarvan we de naam in deze gids kunnen plaatsen. */
    fun recognised(country: String, list: List<Channel>): Int {
        val known = KNOWN[country] ?: return 0
        // A channel without a country prefix counts for every country.
        return list.count { val (cc, core) = channelKey(it.name); (cc == null || cc == country) && core in known }
    }

    /**
     * A list with only "NPO1" scores 1 for NL, which is below 2, so NL sources are not fetched.
     */
    fun wantSource(country: String, list: List<Channel>): Boolean = recognised(country, list) >= MIN_RECOGNISED

    // -- sleutels -------------------------------------------------------------------

    /** Kwaliteitstags die niet bij de zendernaam horen. */
    private val quality = Regex(
        "\\b(UHD|FHD|HD|SD|4K|8K|HEVC|H265|RAW|50FPS|60FPS|1080P|720P|2160P|BACKUP)\\b",
        RegexOption.IGNORE_CASE
    )
    /**
     * Matches a leading two-letter country tag such as "NL: " or "|BE| - ". The range is found on
     * the uppercased name and then cut from the original, so "NL: RTL 4 HD" gives ("NL", "RTL4").
     */
    private val prefix = Regex("^\\s*\\|?\\s*([A-Z]{2})\\s*\\|?\\s*[-:|]\\s*")
    // Landcode-suffix (.be, .nl, …) aan het eind van een XMLTV-id of -naam.
    private val countrySuffix = Regex("\\.([a-zA-Z]{2})$")

    /** Kern van een zendernaam: zonder accenten en kwaliteitstags, alleen hoofdletters en cijfers. */
    fun core(name: String): String {
        // NFD splits accented letters into base letter plus mark, and the marks are dropped, so
        // "Één" becomes "EEN".
        val s = Normalizer.normalize(name, Normalizer.Form.NFD).replace("\\p{M}+".toRegex(), "")
        return quality.replace(s, " ").uppercase()
            .filter { it in 'A'..'Z' || it in '0'..'9' }
    }

    fun channelKey(name: String): Pair<String?, String> {
        val p = prefix.find(name.uppercase())
        val cc = p?.groupValues?.get(1)
        return cc to core(if (p != null) name.substring(p.range.last + 1) else name)
    }

    /** Alle manieren waarop een zender in een XMLTV-bestand genoemd kan worden. */
    fun xmltvKeys(id: String, names: List<String>, defaultCountry: String): List<String> {
        // Een landcode-suffix in het id gaat vóór het land van de bron.
        val suffix = countrySuffix.find(id)
        // An id suffix beats the source's country. For example "RTL4.nl" gives "NL:RTL4", and
        // "npo1.extra" in a BE source gives "BE:NPO1EXTRA".
        val cc = (suffix?.groupValues?.get(1) ?: defaultCountry).uppercase()
        // Suffix eraf; overige punten in het id worden spaties.
        val strippedIds = (if (suffix != null) id.substring(0, suffix.range.first) else id).replace('.', ' ')
        val raw = ArrayList<String>()
        raw.add(strippedIds)
        names.forEach { n ->
            val s = countrySuffix.find(n)?.let { n.substring(0, it.range.first) } ?: n
            raw.add(s)
            // Both the whole name and each part separated by '/' become keys, so either half can
            // match.
            if ('/' in s) s.split('/').forEach { raw.add(it) }   // "ITV/ALIBI Romania"
        }
        // Cores shorter than two characters are dropped, because they would match too many
        // channels.
        return raw.map { core(it) }.filter { it.length >= 2 }.distinct().map { "$cc:$it" }
    }

    // -- opzoekingen -----------------------------------------------------------------

    /**
     * Voor elke provider-zender: in welke gids hij staat. De zender bepaalt de
     * landcode, niet de bron.
     */
    private fun remap() {
        // Copies are taken so the mapping can be built outside the lock.
        val (list, snapshot) = synchronized(this) { channels to data.toMap() }
        // Returning early keeps the previous streamMap and version.
        if (list.isEmpty() || snapshot.isEmpty()) return

        val map = HashMap<String, Pair<String, String>>()
        for (ch in list) {
            val sid = Epg.streamId(ch.url) ?: continue
            val (cc, core) = channelKey(ch.name)
            if (core.length < 2) continue
            // Land uit de naam; zonder landprefix beide landen.
            val countries = if (cc != null) listOf(cc) else listOf("NL", "BE")
            // Bronnen uit SOURCES in hun volgorde eerst, overige bronnen daarna.
            val orderedSources = (SOURCES.map { it.name }.filter { it in snapshot } +
                snapshot.keys.filter { k -> SOURCES.none { it.name == k } })
            // The country loop is outer and the source loop inner, so the channel's own country
            // beats source order. An unprefixed channel found under NL in any source is never
            // matched to BE.
            outer@ for (c in countries) for (sname in orderedSources) {
                val d = snapshot[sname] ?: continue
                val xmltv = d.keys["$c:$core"] ?: continue
                val entries = d.programmes[xmltv] ?: continue
                // An id with no programmes falls through to the next source.
                if (entries.isEmpty()) continue
                map[sid] = sname to xmltv
                break@outer
            }
        }
        synchronized(this) {
            // Channels or data changed meanwhile: the remap that follows that change writes the map.
            if (channels !== list || data != snapshot) return
            streamMap = map
            // version rises on every remap that gets this far, even when the map is unchanged.
            version++
        }
    }

    // -- verversen -------------------------------------------------------------------

    private fun maybeRefresh() {
        val (list, isBusy) = synchronized(this) { channels to busy }
        if (isBusy || list.isEmpty()) return
        // Per land: herkent de provider-lijst genoeg zenders om de bronnen te laden?
        val want = SOURCES.map { it.country }.distinct().associateWith { wantSource(it, list) }
        val due = synchronized(this) {
            val ctx = appContext ?: return
            // busy is re-checked under the lock because another thread may have started a fetch
            // since the first check. These returns leave maybeRefresh itself.
            if (busy || channels.isEmpty()) return
            // isMetered returns null both when offline and when the check throws, and either way
            // the whole refresh is skipped.
            val metered = isMetered(ctx) ?: return        // offline: niet hameren
            val now = System.currentTimeMillis()
            val out = ArrayList<Source>()
            SOURCES.forEach { s ->
                if (want[s.country] != true) return@forEach
                if (metered && s.onlyUnmetered) return@forEach
                // Bron die op de vorige poging een fout gaf: pas na een uur opnieuw.
                if (now - (lastFailMs[s.name] ?: 0L) < RETRY_AFTER_FAIL_MS) return@forEach
                val d = data[s.name]
                // Een bron zonder bruikbare programma's: veel zeldzamer opnieuw.
                val ttl = when {
                    // A fetch that kept no programmes also kept no keys, so the weekly interval
                    // applies to that source; a cache whose programmes expired keeps its keys.
                    d != null && d.keys.isEmpty() -> USELESS_RETRY_MS
                    metered -> REFRESH_METERED_MS
                    else -> REFRESH_MS
                }
                // Without data, fetchedMs counts as 0, so the source is always due.
                if (now - (d?.fetchedMs ?: 0L) > ttl) out.add(s)
            }
            if (out.isEmpty()) return
            busy = true
            out
        }
        Thread {
            // busy is cleared in finally, so an unexpected error cannot block all later refreshes.
            try { due.forEach { fetch(it) } } finally { synchronized(this) { busy = false } }
        }.also { it.isDaemon = true; it.name = "epg-ext-fetch" }.start()
    }

    private fun isMetered(ctx: android.content.Context): Boolean? = runCatching {
        val cm = ctx.getSystemService(android.net.ConnectivityManager::class.java) ?: return@runCatching null
        if (cm.activeNetwork == null) null else cm.isActiveNetworkMetered
    }.getOrNull()

    private fun fetch(s: Source) {
        val started = System.currentTimeMillis()
        var conn: java.net.HttpURLConnection? = null
        try {
            // Instelling "xmltv_base" (prefs settings): dezelfde bestanden van een andere server halen.
            val base = appContext?.getSharedPreferences("settings", android.content.Context.MODE_PRIVATE)?.getString("xmltv_base", null)
            val url = if (base.isNullOrBlank()) s.url else base.trimEnd('/') + "/" + s.url.substringAfterLast('/')
            conn = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).apply {
                connectTimeout = 15000; readTimeout = 30000
                instanceFollowRedirects = true
                // Because the header is set by hand, the body arrives as the server sent it. The
                // choice at the unzip step decides whether it gets decompressed.
                setRequestProperty("Accept-Encoding", "gzip")   // we pakken ALTIJD zelf uit
                setRequestProperty("User-Agent", "WelviVel")
            }
            val code = conn.responseCode
            if (code != 200) throw java.io.IOException("HTTP $code")
            var wire = 0L
            // Counts compressed bytes as read from the network, for the MB figure in the log. For
            // example, 5,242,880 bytes / 1,048,576 logs "5.0".
            val counted = object : FilterInputStream(conn.inputStream) {
                override fun read(): Int = super.read().also { if (it >= 0) wire++ }
                override fun read(b: ByteArray, off: Int, len: Int): Int =
                    super.read(b, off, len).also { if (it > 0) wire += it }
            }
            // Uitpakken als de URL op .gz eindigt of de server gzip-transport meldt.
            val unzipped: InputStream = when {
                s.url.endsWith(".gz") || conn.contentEncoding.equals("gzip", true) ->
                    java.util.zip.GZIPInputStream(counted, 65536)
                else -> counted
            }
            val programmes = java.io.InputStreamReader(unzipped, Charsets.UTF_8).use { reader ->
                parse(reader, s.country, synchronized(this) { channels.toList() },
                    System.currentTimeMillis() / 1000)
            }
            val d = Data(System.currentTimeMillis(), programmes.first, programmes.second)
            // Replaces the source's data wholesale; remap runs right after so streamMap points at
            // the new ids.
            synchronized(this) { data[s.name] = d }
            remap()
            val attached = synchronized(this) { streamMap.values.count { it.first == s.name } }
            AppLog.i("Epg", "Extra gids ${s.name}: ${"%.1f".format(Locale.ROOT, wire / 1_048_576.0)} MB in " +
                "${(System.currentTimeMillis() - started) / 1000.0} s, " +
                "${d.programmes.size} zenders bewaard, $attached gekoppeld")
            save(s, d)
        } catch (t: Throwable) {
            // Any failure, parsing included, starts the one-hour wait. The old data for the source
            // stays in place.
            synchronized(this) { lastFailMs[s.name] = System.currentTimeMillis() }
            AppLog.w("Epg", "Extra gids ${s.name} ophalen mislukt: ${t.javaClass.simpleName}: ${t.message}")
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Eén pas over de gids. Alleen programma's van de zenders die we zoeken worden
     * bewaard, en alleen binnen het venster rond nu.
     */
    fun parse(reader: java.io.Reader, country: String, wanted: List<Channel>, nowSec: Long):
        Pair<Map<String, String>, Map<String, List<Epg.Entry>>> {
        // `keys` krijgt alle sleutels uit het bestand; achteraf blijven alleen die
        // van zenders met programma's over.
        val wantedKeys = HashSet<String>()      // "LAND:kern" van de provider-zenders
        val keys = HashMap<String, String>()    // "LAND:kern" -> xmltv id
        for (c in wanted) {
            val (wc, wk) = channelKey(c.name)
            if (wc != null) wantedKeys.add("$wc:$wk") else { wantedKeys.add("NL:$wk"); wantedKeys.add("BE:$wk") }
        }
        val keep = HashSet<String>()
        val progs = HashMap<String, ArrayList<Epg.Entry>>()
        val from = nowSec - KEEP_BEFORE_SEC
        val to = nowSec + KEEP_AFTER_SEC
        // Kept local: SimpleDateFormat is not safe to share between threads.
        val fmt = java.text.SimpleDateFormat("HH:mm", Locale.ROOT)
        Xmltv.scan(reader, object : Xmltv.Sink {
            override fun channel(id: String, names: List<String>) {
                val ks = xmltvKeys(id, names, country)
                // The first channel to claim a key keeps it, and later channels with the same key
                // never override it.
                for (k in ks) if (k !in keys) keys[k] = id
                // Zonder zenderlijst alle zenders houden; anders alleen zenders waarvan
                // een van de sleutels gezocht wordt.
                if (wanted.isNotEmpty() && ks.none { it in wantedKeys }) return
                keep.add(id)
            }

            override fun programme(channel: String, startSec: Long, stopSec: Long, title: String, desc: String) {
                if (channel !in keep) return
                // Oude en verre-toekomst-programma's overslaan.
                if (stopSec < from || startSec > to) return
                progs.getOrPut(channel) { ArrayList() }.add(
                    Epg.Entry(
                        title,
                        fmt.format(java.util.Date(startSec * 1000)),
                        fmt.format(java.util.Date(stopSec * 1000)),
                        desc.take(400),                       // inkorten scheelt geheugen
                        startSec, stopSec, false
                    )
                )
            }
        })
        val tidied = progs.mapValues { Epg.tidy(it.value) }
        // Sleutels weghalen wiens zender geen programma's meer heeft.
        val kept = keys.filterValues { it in tidied }
        return kept to tidied
    }

    // -- bewaren ----------------------------------------------------------------------

    private fun fileName(s: Source) = s.name.replace(Regex("[^A-Za-z0-9]"), "_") + ".json"

    private fun save(s: Source, d: Data) {
        val dir = synchronized(this) { ExternalEpg.dir } ?: return
        val f = File(dir, fileName(s))
        runCatching {
            val tmp = File(f.parentFile, f.name + ".tmp")
            tmp.writeText(encode(d))
            // Writing to .tmp and then renaming means init never reads a half-written file. If the
            // rename fails, the target is deleted and the rename retried.
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
        }
    }

    private fun encode(d: Data): String {
        val o = JSONObject().put("t", d.fetchedMs)
        val k = JSONObject()
        d.keys.forEach { (a, b) -> k.put(a, b) }
        o.put("k", k)
        val p = JSONObject()
        d.programmes.forEach { (c, list) ->
            val arr = JSONArray()
            // Alleen wat getoond wordt: dat houdt het bestand klein.
            list.forEach { e -> arr.put(JSONArray().put(e.startEpoch).put(e.endEpoch).put(e.title).put(e.description)) }
            p.put(c, arr)
        }
        o.put("p", p)
        return o.toString()
    }

    private fun decode(text: String): Data {
        val o = JSONObject(text)
        val keys = HashMap<String, String>()
        o.optJSONObject("k")?.let { k ->
            val names = k.keys()
            while (names.hasNext()) { val key = names.next(); keys[key] = k.getString(key) }
        }
        val fmt = java.text.SimpleDateFormat("HH:mm", Locale.ROOT)
        val nowSec = System.currentTimeMillis() / 1000
        val progs = HashMap<String, List<Epg.Entry>>()
        o.optJSONObject("p")?.let { p ->
            val names = p.keys()
            while (names.hasNext()) {
                val c = names.next(); val arr = p.getJSONArray(c)
                val list = ArrayList<Epg.Entry>(arr.length())
                for (i in 0 until arr.length()) {
                    val a = arr.getJSONArray(i)
                    val stop = a.getLong(1)
                    // Uses the 3-hour cutoff KEEP_BEFORE_SEC, so a stale cache shrinks on
                    // load. A channel whose list ends up empty is left out entirely.
                    if (stop < nowSec - KEEP_BEFORE_SEC) continue
                    // The HH:mm strings are rebuilt from the epoch seconds with the current
                    // default time zone. They are never read from the file.
                    list.add(Epg.Entry(a.getString(2), fmt.format(java.util.Date(a.getLong(0) * 1000)),
                        fmt.format(java.util.Date(stop * 1000)), a.optString(3),
                        a.getLong(0), stop, false))
                }
                if (list.isNotEmpty()) progs[c] = list
            }
        }
        // A missing "t" gives 0, which makes the source due at once.
        return Data(o.optLong("t"), keys, progs)
    }

    // -- test-haakjes --------------------------------------------------------------------

    internal fun setForTest(source: String, keys: Map<String, String>,
                            programmes: Map<String, List<Epg.Entry>>, list: List<Channel>) {
        synchronized(this) {
            data.clear()
            // Replaces all sources with this one, timestamped now.
            data[source] = Data(System.currentTimeMillis(), keys, programmes)
            channels = list.filter { it.url.contains("/live/") }
        }
        remap()
    }

    internal fun clearForTest() {
        synchronized(this) { data.clear(); streamMap = emptyMap(); channels = emptyList() }
    }
}
