package com.welvivel.app

import java.net.URLEncoder
import java.util.Base64
import org.json.JSONObject

/** TV schedule (EPG) of the Xtream channels, read from the player_api endpoint. */
object Epg {

    data class Entry(
        val title: String,           // already decoded
        val start: String,           // HH:mm
        val end: String,             // HH:mm
        val description: String,     // already decoded, may be empty
        val startEpoch: Long,        // seconds; 0 if unknown
        val endEpoch: Long,          // seconds; 0 if unknown
        val flaggedNow: Boolean,     // the provider marked it as on air
    ) {
        /** Time range "21:30 - 22:15". */
        val time: String get() = "$start - $end"
        /** On air now according to the clock; the provider's flag counts only when the times are missing. */
        val isNow: Boolean
            get() {
                if (startEpoch > 0 && endEpoch > 0) {
                    val now = System.currentTimeMillis() / 1000
                    return now in startEpoch until endEpoch
                }
                return flaggedNow
            }
    }

    /** Programme on air now. */
    fun current(entries: List<Entry>): Entry? = currentAt(entries, System.currentTimeMillis())

    /**
     * Keeps only programmes with valid times, sorted by start, discarding those that
     * start before the end of the previous one (by more than [toleranceSec]).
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
     * Like [withoutOverlaps], then merges two consecutive programmes with the same title when
     * they are at most [gapSec] apart and at least one of the two lasts less than [shortSec].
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

    /** Adds to [primary] the programmes of [secondary] that do not overlap it (by more than [toleranceSec]). */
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

    /** True if all programmes with a known end have already ended. */
    fun outdated(entries: List<Entry>): Boolean {
        if (entries.isEmpty()) return false
        val timed = entries.filter { it.endEpoch > 0 }
        if (timed.isEmpty()) return false
        val now = System.currentTimeMillis() / 1000
        return timed.all { it.endEpoch <= now }
    }

    /** Short EPG of the channel, downloaded with [httpGet]. */
    fun fetch(creds: Xtream.Credentials, streamId: String): List<Entry> =
        fetchWith(creds, streamId, System.currentTimeMillis()) { httpGet(it) }

    /**
     * Like [fetch], but if the channel has no EPG it tries at most two sibling variants
     * ([EpgSiblings.of]): first from the cache, then from the network, and caches the first guide found.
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
     * The channel's schedule from one hour before [nowMs] to about 9 hours after,
     * from the get_simple_data_table endpoint.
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
     * Reads an EPG response keeping only the programmes that fall between [fromSec] and [toSec],
     * without duplicates, sorted by start.
     */
    fun parseWindow(body: String, fromSec: Long, toSec: Long): List<Entry> = runCatching {
        val arr = JSONObject(body).optJSONArray("epg_listings") ?: return@runCatching emptyList()
        val seen = HashSet<String>()
        buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Unlike parse, entries without numeric timestamps are skipped here.
                val startSec = o.optString("start_timestamp").toLongOrNull() ?: continue
                val stopSec = o.optString("stop_timestamp").toLongOrNull() ?: continue
                // Entries that only touch the window edge are excluded. From is now-3600 and to is
                // now+32400.
                if (stopSec <= fromSec || startSec >= toSec || stopSec <= startSec) continue
                val raw = o.optString("title")
                // The key uses the raw title, before decoding.
                if (!seen.add("$startSec|$stopSec|$raw")) continue           // no duplicates
                add(
                    Entry(
                        title = decode(raw),
                        start = shortTime(o.optString("start")),
                        end = shortTime(o.optString("end")),
                        description = decode(o.optString("description")).take(600),
                        startEpoch = startSec,
                        endEpoch = stopSec,
                        flaggedNow = false,
                    )
                )
            }
            sortBy { it.startEpoch }
        }
    }.getOrDefault(emptyList())

    /** Programme on air at [nowMs]; if no event has valid times, the one marked "now" by the provider. */
    fun currentAt(entries: List<Entry>, nowMs: Long): Entry? {
        val usable = entries.filter { it.startEpoch > 0 && it.endEpoch > it.startEpoch }
        // The provider flag is used only when no entry has valid times.
        if (usable.isEmpty()) return entries.firstOrNull { it.flaggedNow }
        val now = nowMs / 1000
        // The interval is half-open, so a programme ending exactly now is not current.
        return usable.firstOrNull { now >= it.startEpoch && now < it.endEpoch }
    }

    /** First usable programme after the end of the one on air. */
    fun nextAfter(entries: List<Entry>, current: Entry?, nowMs: Long): Entry? {
        // If there is no current programme or its end is unknown, the search starts from nowMs.
        val floor = current?.takeIf { it.endEpoch > 0 }?.endEpoch ?: (nowMs / 1000)
        return entries
            .filter { it.startEpoch > 0 && it.startEpoch >= floor && it.title.isNotBlank() && it !== current }
            .minByOrNull { it.startEpoch }
    }

    /** Limit on the programmes requested on the first attempt. */
    fun freshLimit(): Long = 4L

    /**
     * Wider limit (one day of hourly programmes), used only when the first attempt did not
     * find an event covering the current time.
     */
    fun retryLimit(): Long = 24L

    fun fetchWith(creds: Xtream.Credentials, streamId: String, nowMs: Long, get: (String) -> String): List<Entry> {
        val base = "${creds.base}/player_api.php?username=${enc(creds.user)}&password=${enc(creds.pass)}"
        val list = parse(get("$base&action=get_short_epg&stream_id=$streamId&limit=${freshLimit()}"))
        // If the short EPG does not cover the current time and does not start later,
        // retry with a wider limit.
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

    /** The body is a single response: all programmes already prepared (decoding included). */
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

    /** "2026-06-27 21:30:00" -> "21:30". Providers separate date and time with a space. */
    fun shortTime(value: String): String =
        value.substringAfter(' ', "").ifEmpty { value }.take(5)

    /** Channel id from the Xtream URL (".../live/u/p/ID.ts"), or null if it is not numeric. */
    fun streamId(url: String): String? {
        // With no '.', the whole last segment is used. ".../live/u/p/123.ts" and ".../123" both
        // give "123".
        val name = url.substringAfterLast('/').substringBeforeLast('.', url.substringAfterLast('/'))
        if (name.isEmpty() || name.any { !it.isDigit() }) return null
        return name
    }

    /**
     * Decodes a base64 EPG field. Keeps the raw string if it does not look like base64 that way
     * (providers mostly use standard, sometimes URL-safe or without padding), better than a `?`.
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
