/*
 * Keeps the VOD channel list and the series list in memory and mirrors each to its own JSON file
 * in the app's files directory. Reads check memory first and fall back to the file, and a
 * successful file read fills the memory field so later calls skip the disk. Saves set memory
 * before writing, and file errors are swallowed, so a failed write leaves only the in-memory copy.
 * VOD entries also carry a date-added map keyed by StreamKey.of(url), which is held in vodAdded
 * and stored inside each VOD JSON object. Freshness checks look only at the file's modification
 * time, not its contents.
 */
package com.welvivel.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** Cache of VOD and series: memory + file. */
object MediaCache {
    /**
     * Volatile so a list set on one thread is seen by readers on another.
     */
    @Volatile var vod: List<Channel>? = null
    @Volatile var series: List<Series>? = null
    /** Date added: key(url) → unix ts. Filled in together with vod. */
    @Volatile var vodAdded: Map<String, Long> = emptyMap()

    fun clear(context: Context) {
        vod = null
        series = null
        vodAdded = emptyMap()
        // Each delete is wrapped on its own so one failure does not stop the other; memory is
        // cleared even if both deletes fail.
        runCatching { File(context.filesDir, "vod.json").delete() }
        runCatching { File(context.filesDir, "series.json").delete() }
    }

    /** Whether the VOD cache file is fresh (mtime) within max‑age. */
    fun vodFresh(context: Context, maxAgeMs: Long): Boolean {
        val f = File(context.filesDir, "vod.json")
        // Example: a file written 5 minutes ago with maxAgeMs of 600000 gives 300000 < 600000, so
        // it is fresh. A missing file is never fresh.
        return f.exists() && (System.currentTimeMillis() - f.lastModified()) < maxAgeMs
    }

    /** Whether the series cache file is fresh (mtime) within max‑age. */
    fun seriesFresh(context: Context, maxAgeMs: Long): Boolean {
        val f = File(context.filesDir, "series.json")
        return f.exists() && (System.currentTimeMillis() - f.lastModified()) < maxAgeMs
    }

    /** null = no cache. */
    fun readVod(context: Context): List<Channel>? = vod ?: readVodDisk(context)?.also { vod = it }
    fun readSeries(context: Context): List<Series>? = series ?: readSeriesDisk(context)?.also { series = it }

    /**
     * Reuses the current vodAdded map, so dates stay attached to any URL whose stream key is
     * unchanged.
     */
    fun saveVod(context: Context, list: List<Channel>) = saveVod(context, list, vodAdded)

    /** Saves VOD + the map of dates added. */
    fun saveVod(context: Context, list: List<Channel>, added: Map<String, Long>) {
        vod = list
        vodAdded = added
        // Memory is updated first, so a failed write still leaves callers of readVod with the new
        // list.
        runCatching { File(context.filesDir, "vod.json").writeText(vodToJson(list, added).toString()) }
    }

    fun saveSeries(context: Context, list: List<Series>) {
        series = list
        runCatching { File(context.filesDir, "series.json").writeText(seriesToJson(list).toString()) }
    }

    // --- serialization ---

    internal fun vodToJson(list: List<Channel>, added: Map<String, Long> = emptyMap()): JSONArray =
        JSONArray().apply {
            // Null group and logo are written as empty strings, and the readers turn blank strings
            // back into null. The adult flag is written only when true, and year and rating only
            // when set. The date is looked up by StreamKey.of(url), so it is stored only for
            // listed channels that have an entry.
            list.forEach { c ->
                put(JSONObject()
                    .put("name", c.name)
                    .put("url", c.url)
                    .put("group", c.group ?: "")
                    .put("logo", c.logo ?: "")
                    .apply {
                        if (c.adult) put("adult", true)
                        c.year?.let { put("year", it) }
                        c.rating?.let { put("rating", it) }
                        // Date added, by stream key.
                        if (added.isNotEmpty()) added[StreamKey.of(c.url)]?.let { put("added", it) }
                    })
            }
        }

    internal fun vodFromJson(arr: JSONArray): List<Channel> = vodFromJsonWithAdded(arr).first

    /** VOD + the map of dates added; entries without "added" do not go into the map. */
    internal fun vodFromJsonWithAdded(arr: JSONArray): Pair<List<Channel>, Map<String, Long>> {
        // Entries that are not JSON objects are skipped, so the result can be shorter than the
        // array.
        val out = ArrayList<Channel>(arr.length())
        val added = HashMap<String, Long>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val ch = Channel(
                name = o.optString("name"),
                url = o.optString("url"),
                group = o.optString("group").ifBlank { null },
                logo = o.optString("logo").ifBlank { null },
                adult = o.optBoolean("adult", false),
                year = if (o.has("year")) o.optInt("year").takeIf { it > 0 } else null,
                rating = if (o.has("rating")) o.optDouble("rating").takeIf { !it.isNaN() && it > 0 } else null
            )
            out.add(ch)
            // The key is recomputed from the URL exactly as vodToJson does, so a save and load
            // round trip keeps the same keys. Zero or negative dates are dropped.
            if (o.has("added")) o.optLong("added").takeIf { it > 0 }?.let { added[StreamKey.of(ch.url)] = it }
        }
        return out to added
    }

    internal fun seriesToJson(list: List<Series>): JSONArray =
        JSONArray().apply {
            list.forEach { s ->
                put(JSONObject()
                    .put("id", s.id)
                    .put("name", s.name)
                    .put("group", s.group ?: "")
                    .put("logo", s.logo ?: "")
                    .apply {
                        if (s.adult) put("adult", true)
                        s.year?.let { put("year", it) }
                        s.rating?.let { put("rating", it) }
                        s.genre?.let { put("genre", it) }
                        s.added?.let { put("added", it) }
                        s.backdrop?.let { put("backdrop", it) }
                    })
            }
        }

    /**
     * Uses the same rules as the VOD reader: blank strings become null, and a year, rating or date
     * of zero or below becomes null.
     */
    internal fun seriesFromJson(arr: JSONArray): List<Series> {
        val out = ArrayList<Series>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out.add(Series(
                id = o.optString("id"),
                name = o.optString("name"),
                group = o.optString("group").ifBlank { null },
                logo = o.optString("logo").ifBlank { null },
                adult = o.optBoolean("adult", false),
                year = if (o.has("year")) o.optInt("year").takeIf { it > 0 } else null,
                rating = if (o.has("rating")) o.optDouble("rating").takeIf { !it.isNaN() && it > 0 } else null,
                genre = o.optString("genre").ifBlank { null },
                added = if (o.has("added")) o.optLong("added").takeIf { it > 0 } else null,
                backdrop = o.optString("backdrop").ifBlank { null }
            ))
        }
        return out
    }

    /**
     * Replaces vodAdded with the map read from the file as a side effect. Any read or JSON error
     * yields null.
     */
    private fun readVodDisk(context: Context): List<Channel>? = runCatching {
        File(context.filesDir, "vod.json").takeIf { it.exists() }
            ?.let { vodFromJsonWithAdded(JSONArray(it.readText())).also { p -> vodAdded = p.second }.first }
    }.getOrNull()

    /**
     * A missing file or a read or parse error yields null, which readSeries treats as no cache.
     */
    private fun readSeriesDisk(context: Context): List<Series>? = runCatching {
        File(context.filesDir, "series.json").takeIf { it.exists() }
            ?.let { seriesFromJson(JSONArray(it.readText())) }
    }.getOrNull()
}
