package com.welvivel.app

import java.net.URLEncoder
import java.util.Base64
import org.json.JSONObject

/** Programma TV (EPG) dei canali Xtream, letto dall'endpoint player_api. */
object Epg {

    data class Entry(
        val title: String,           // gia' decodificato
        val start: String,           // HH:mm
        val end: String,             // HH:mm
        val description: String,     // gia' decodificato, puo' essere vuoto
        val startEpoch: Long,        // secondi; 0 se non noto
        val endEpoch: Long,          // secondi; 0 se non noto
        val flaggedNow: Boolean,     // il provider lo segnava in onda
    ) {
        /** Orario "21:30 - 22:15". */
        val time: String get() = "$start - $end"
        /** In onda adesso secondo l'orologio; il flag del provider vale solo se mancano gli orari. */
        val isNow: Boolean
            get() {
                val s = startEpoch; val e = endEpoch
                if (s > 0 && e > 0) {
                    val now = System.currentTimeMillis() / 1000
                    return now in s until e
                }
                return flaggedNow
            }
    }

    /** Programma in onda adesso. */
    fun current(entries: List<Entry>): Entry? = currentAt(entries, System.currentTimeMillis())

    /**
     * Tiene solo i programmi con orari validi, ordinati per inizio, scartando quelli che
     * iniziano prima della fine del precedente (oltre [toleranceSec]).
     */
    fun withoutOverlaps(entries: List<Entry>, toleranceSec: Long = 120L): List<Entry> {
        val sorted = entries.filter { it.startEpoch > 0 && it.endEpoch > it.startEpoch }.sortedBy { it.startEpoch }
        val out = ArrayList<Entry>(sorted.size)
        for (e in sorted) {
            val last = out.lastOrNull()
            // Sorting is stable, so among entries with the same start the first in input order
            // wins. With a 120s tolerance, if the previous entry ends at 1000, one starting at 880
            // is kept and one starting at 879 is dropped.
            if (last != null && e.startEpoch < last.endEpoch - toleranceSec) continue
            out.add(e)
        }
        return out
    }

    /**
     * Come [withoutOverlaps], poi unisce due programmi consecutivi con lo stesso titolo quando
     * sono separati al massimo da [gapSec] e almeno uno dei due dura meno di [shortSec].
     */
    fun tidy(entries: List<Entry>, gapSec: Long = 120L, shortSec: Long = 600L): List<Entry> {
        val clean = withoutOverlaps(entries)
        val out = ArrayList<Entry>(clean.size)
        for (e in clean) {
            val last = out.lastOrNull()
            if (last != null && last.title.trim().equals(e.title.trim(), ignoreCase = true)) {
                val gap = e.startEpoch - last.endEpoch
                // The gap may be negative, meaning a small overlap. For example, "News" from 20:00
                // to 20:05 (300s, short) followed by "News" from 20:06 to 21:00 becomes a single
                // 20:00–21:00 entry.
                if (gap in -gapSec..gapSec &&
                    (last.endEpoch - last.startEpoch < shortSec || e.endEpoch - e.startEpoch < shortSec)
                ) {
                    // Replacing the last entry in place lets a run of short pieces collapse into
                    // one.
                    out[out.size - 1] = last.copy(
                        end = e.end,
                        description = last.description.ifBlank { e.description },
                        endEpoch = maxOf(last.endEpoch, e.endEpoch),
                    )
                    continue
                }
            }
            out.add(e)
        }
        return out
    }

    /** Aggiunge a [primary] i programmi di [secondary] che non si sovrappongono (oltre [toleranceSec]). */
    fun merge(primary: List<Entry>, secondary: List<Entry>, toleranceSec: Long = 120L): List<Entry> {
        // tidy drops entries without timestamps. If that leaves nothing, the untimed secondary
        // list is returned unchanged.
        if (primary.isEmpty()) return tidy(secondary).ifEmpty { secondary }
        if (secondary.isEmpty()) return tidy(primary)
        val base = tidy(primary)
        val out = ArrayList(base)
        for (e in tidy(secondary)) {
            // Secondary entries are checked only against the primary list. Overlaps among the
            // added ones are resolved by the final tidy. Touching by up to toleranceSec at either
            // edge does not count as an overlap.
            val overlaps = base.any {
                e.startEpoch < it.endEpoch - toleranceSec && e.endEpoch > it.startEpoch + toleranceSec
            }
            if (!overlaps) out.add(e)
        }
        return tidy(out)
    }

    /** Vero se tutti i programmi con una fine nota sono gia' finiti. */
    fun outdated(entries: List<Entry>): Boolean {
        if (entries.isEmpty()) return false
        val timed = entries.filter { it.endEpoch > 0 }
        if (timed.isEmpty()) return false
        val now = System.currentTimeMillis() / 1000
        return timed.all { it.endEpoch <= now }
    }

    /** Short EPG del canale, scaricato con [httpGet]. */
    fun fetch(creds: Xtream.Credentials, streamId: String): List<Entry> =
        fetchWith(creds, streamId, System.currentTimeMillis()) { httpGet(it) }

    /**
     * Come [fetch], ma se il canale non ha EPG prova al massimo due varianti gemelle
     * ([EpgSiblings.of]): prima dalla cache, poi in rete, e salva in cache la prima guida trovata.
     */
    fun fetchBest(
        creds: Xtream.Credentials,
        streamId: String,
        get: (String) -> String = { httpGet(it) },
    ): List<Entry> {
        val now = System.currentTimeMillis()
        // A failure here propagates, while sibling failures are swallowed.
        val own = fetchWith(creds, streamId, now, get)
        if (own.isNotEmpty()) return own
        // The cache is checked before the network for each sibling. A guide found in the cache is
        // not written back.
        for (id in EpgSiblings.of(streamId).take(2)) {
            val cached = EpgCache.get(id)
            if (cached != null && cached.isNotEmpty()) return cached
            val e = runCatching { fetchWith(creds, id, now, get) }.getOrElse { emptyList() }
            if (e.isNotEmpty()) { EpgCache.put(id, e); return e }
        }
        return own
    }

    /**
     * Programma del canale da un'ora prima di [nowMs] a circa 9 ore dopo,
     * dall'endpoint get_simple_data_table.
     */
    fun fetchDay(
        creds: Xtream.Credentials,
        streamId: String,
        nowMs: Long,
        get: (String) -> String = { httpGet(it) },
    ): List<Entry> {
        val base = "${creds.base}/player_api.php?username=${enc(creds.user)}&password=${enc(creds.pass)}"
        val data = get("$base&action=get_simple_data_table&stream_id=$streamId")
        val from = nowMs / 1000 - 3600
        val to = nowMs / 1000 + 9 * 3600
        return parseWindow(data, from, to)
    }

    /**
     * Legge una risposta EPG tenendo solo i programmi che cadono tra [fromSec] e [toSec],
     * senza doppioni, ordinati per inizio.
     */
    fun parseWindow(body: String, fromSec: Long, toSec: Long): List<Entry> = runCatching {
        val arr = JSONObject(body).optJSONArray("epg_listings") ?: return@runCatching emptyList()
        val seen = HashSet<String>()
        buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Unlike parse, entries without numeric timestamps are skipped here.
                val s2 = o.optString("start_timestamp").toLongOrNull() ?: continue
                val e2 = o.optString("stop_timestamp").toLongOrNull() ?: continue
                // Entries that only touch the window edge are excluded. From is now-3600 and to is
                // now+32400.
                if (e2 <= fromSec || s2 >= toSec || e2 <= s2) continue
                val raw = o.optString("title")
                // The key uses the raw title, before decoding.
                if (!seen.add("$s2|$e2|$raw")) continue           // niente doppioni
                add(
                    Entry(
                        title = decode(raw),
                        start = shortTime(o.optString("start")),
                        end = shortTime(o.optString("end")),
                        description = decode(o.optString("description")).take(600),
                        startEpoch = s2,
                        endEpoch = e2,
                        flaggedNow = false,
                    )
                )
            }
            sortBy { it.startEpoch }
        }
    }.getOrDefault(emptyList())

    /** Programma in onda a [nowMs]; se nessun evento ha orari validi, quello segnato "now" dal provider. */
    fun currentAt(entries: List<Entry>, nowMs: Long): Entry? {
        val usable = entries.filter { it.startEpoch > 0 && it.endEpoch > it.startEpoch }
        // The provider flag is used only when no entry has valid times.
        if (usable.isEmpty()) return entries.firstOrNull { it.flaggedNow }
        val now = nowMs / 1000
        // The interval is half-open, so a programme ending exactly now is not current.
        return usable.firstOrNull { now >= it.startEpoch && now < it.endEpoch }
    }

    /** Primo programma utile dopo la fine di quello in onda. */
    fun nextAfter(entries: List<Entry>, current: Entry?, nowMs: Long): Entry? {
        // If there is no current programme or its end is unknown, the search starts from nowMs.
        val floor = current?.takeIf { it.endEpoch > 0 }?.endEpoch ?: (nowMs / 1000)
        return entries
            .filter { it.startEpoch > 0 && it.startEpoch >= floor && it.title.isNotBlank() && it !== current }
            .minByOrNull { it.startEpoch }
    }

    /** Limite di programmi chiesti al primo tentativo. */
    fun freshLimit(): Long = 4L

    /**
     * Limite piu' ampio (un giorno di programmi orari), usato solo quando il primo tentativo non
     * ha trovato un evento in orario.
     */
    fun retryLimit(): Long = 24L

    fun fetchWith(creds: Xtream.Credentials, streamId: String, nowMs: Long, get: (String) -> String): List<Entry> {
        val base = "${creds.base}/player_api.php?username=${enc(creds.user)}&password=${enc(creds.pass)}"
        val list = parse(get("$base&action=get_short_epg&stream_id=$streamId&limit=${freshLimit()}"))
        // Se lo short EPG non copre l'orario attuale e non parte piu' tardi,
        // riprova con un limite piu' ampio.
        if (list.isNotEmpty() && currentAt(list, nowMs) == null && !startsLater(list, nowMs)) {
            val wider = parse(get("$base&action=get_short_epg&stream_id=$streamId&limit=${retryLimit()}"))
            // The wider list replaces the first one only if it has something on air.
            if (wider.isNotEmpty() && currentAt(wider, nowMs) != null) return wider
        }
        return list
    }

    private fun startsLater(entries: List<Entry>, nowMs: Long): Boolean {
        val starts = entries.map { it.startEpoch }.filter { it > 0 }
        return starts.isNotEmpty() && starts.min() > nowMs / 1000
    }

    /** Il body e' una sola risposta: tutti i programmi gia' pronti (decodifica compresa). */
    fun parse(body: String): List<Entry> = runCatching {
        val arr = JSONObject(body).optJSONArray("epg_listings") ?: return@runCatching emptyList()
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            Entry(
                title = decode(o.optString("title")),
                start = shortTime(o.optString("start")),
                end = shortTime(o.optString("end")),
                description = decode(o.optString("description")),
                startEpoch = o.optString("start_timestamp").toLongOrNull() ?: 0L,
                endEpoch = o.optString("stop_timestamp").toLongOrNull() ?: 0L,
                flaggedNow = o.optString("now_playing", "0") == "1",
            )
        }
    }.getOrDefault(emptyList())

    /** "2026-06-27 21:30:00" -> "21:30". I provider separano data e ora con uno spazio. */
    fun shortTime(value: String): String =
        value.substringAfter(' ', "").ifEmpty { value }.take(5)

    /** id canale dall'URL Xtream (".../live/u/p/ID.ts"), o null se non e' numerico. */
    fun streamId(url: String): String? {
        // With no '.', the whole last segment is used. ".../live/u/p/123.ts" and ".../123" both
        // give "123".
        val name = url.substringAfterLast('/').substringBeforeLast('.', url.substringAfterLast('/'))
        if (name.isEmpty() || name.any { !it.isDigit() }) return null
        return name
    }

    /**
     * Decodifica un campo base64 dell'EPG. Mantiene la stringa grezza se cosi' non sembra base64
     * (i provider usano per lo piu' standard, talvolta URL-safe o senza padding), meglio di un `?`.
     */
    fun decode(raw: String): String {
        val s = raw.trim()
        if (s.isEmpty()) return ""
        // The second candidate pads to a multiple of 4 for providers that drop padding. A
        // 10-character value gets "==". The raw form is always tried first.
        val candidates = listOf(s, if (s.length % 4 != 0) s + "=".repeat(4 - s.length % 4) else s)
        val decoders = listOf(
            runCatching { Base64.getDecoder() }.getOrNull(),
            runCatching { Base64.getUrlDecoder() }.getOrNull(),
            runCatching { Base64.getMimeDecoder() }.getOrNull(),
        )
        for (c in candidates) for (d in decoders) {
            if (d == null) continue
            val text = runCatching { String(d.decode(c), Charsets.UTF_8) }.getOrNull() ?: continue
            // Decoded text counts only if it has no U+FFFD and no control characters other than
            // newline and tab. Plain text that happens to parse as base64 usually fails this check
            // and is kept as is.
            if (text.isNotBlank() && text.none { it == '\uFFFD' || (it.isISOControl() && it != '\n' && it != '\t') }) return text
        }
        // The fallback is the trimmed raw value, not the original.
        return s
    }

    /**
     * If encoding fails, the value goes into the URL unencoded.
     */
    private fun enc(s: String): String = runCatching { URLEncoder.encode(s, "UTF-8") }.getOrDefault(s)
}
