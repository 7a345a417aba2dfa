package com.welvivel.app

import android.content.Context

/** Gids-cache per zender: in het geheugen, en als JSON in filesDir bewaard
 *  zodat een herstart de gids niet opnieuw hoeft op te halen. */
object EpgCache {

    /**
     * A panel item counts as fresh for 10 minutes (600,000 ms) after its put.
     */
    const val TTL_MS = 10 * 60_000L

    /** Kortere geldigheid voor een item zonder lopende uitzending. */
    private const val TTL_NO_CURRENT_MS = 2 * 60_000L   // 2 minuten
    private const val MAX_ITEMS = 3000
    private const val FILE = "epg_cache.json"
    private const val SAVE_DELAY_MS = 15_000L

    /** Geldigheid van een rijk item. */
    const val TTL_RICH_MS = 3 * 60 * 60_000L

    /**
     * time is the wall-clock ms of the put. It is compared to the current time in panelFresh and
     * is the eviction order in put.
     */
    private data class Item(val entries: List<Epg.Entry>, val time: Long, val rich: Boolean = false)

    private val cache = HashMap<String, Item>()

    /** Samengevoegde gids per zender, bijgehouden aan het panel-item en de
     *  revisie van [ExternalEpg]. */
    private val merged = HashMap<String, Merged>()

    private var file: java.io.File? = null
    private var saveQueued = false

    fun init(context: Context) {
        val dest = java.io.File(context.filesDir, FILE)
        synchronized(this) { file = dest }
        // The file is read on a background thread, so get() can miss until loading finishes. A
        // missing or unparsable file yields an empty map.
        Thread {
            val loaded = runCatching {
                if (dest.exists()) decode(dest.readText()) else emptyMap()
            }.getOrNull() ?: emptyMap()
            synchronized(this) {
                // Wat er intussen al in zat (opnieuw openen terwijl het laden liep)
                // is vers, dat wint.
                for ((k, v) in loaded) if (k !in cache) cache[k] = v
            }
            if (loaded.isNotEmpty()) AppLog.i("Epg",
                "Bewaarde gids ingelezen: ${loaded.size} zenders")
        }.apply { isDaemon = true; name = "epg-cache-load" }.start()
    }

    @Synchronized
    fun get(streamId: String): List<Epg.Entry>? {
        var hit = cache[streamId]
        // Outdated panel data is dropped on read, not only at save time.
        if (hit != null && Epg.outdated(hit.entries)) {
            cache.remove(streamId)
            hit = null
        }
        val ext = ExternalEpg.version
        merged[streamId]?.let { m ->
            if (m.panel === hit && m.extVersion == ext) return m.entries
        }
        val external = ExternalEpg.forStream(streamId)
        // An outdated external guide is treated as absent, so only panel data is merged.
        val fresh = if (Epg.outdated(external)) emptyList() else external
        val entries = if (hit != null || fresh.isNotEmpty()) {
            Epg.merge(fresh, hit?.entries ?: emptyList())
        } else {
            // null means neither source has anything. The null is cached too, so a repeat lookup
            // skips the merge.
            null
        }
        // The memo is wiped wholesale rather than trimmed. Entries are rebuilt on the next get.
        if (merged.size > MAX_ITEMS) merged.clear()
        merged[streamId] = Merged(hit, ext, entries)
        return entries
    }

    /** De externe gids heeft voor [nowMs] een lopende uitzending en loopt
     *  minstens [aheadMs] vooruit. */
    private fun extCovers(streamId: String, nowMs: Long, aheadMs: Long): Boolean {
        val live = ExternalEpg.forStream(streamId)
        return live.isNotEmpty() && Epg.currentAt(live, nowMs) != null &&
            live.last().endEpoch * 1000 >= nowMs + aheadMs
    }

    /** Is er een verse gids, uit de externe bron of uit het panel? */
    @Synchronized
    fun fresh(streamId: String, nowMs: Long = System.currentTimeMillis()): Boolean {
        if (extCovers(streamId, nowMs, 2 * 60 * 60_000L)) return true
        return panelFresh(streamId, nowMs)
    }

    @Synchronized
    private fun panelFresh(streamId: String, nowMs: Long): Boolean {
        val hit = cache[streamId] ?: return false
        val age = nowMs - hit.time
        val limit = if (hit.rich) TTL_RICH_MS else TTL_MS
        // A negative age, from the clock going back, counts as stale.
        if (age < 0 || age > limit) return false
        if (Epg.outdated(hit.entries)) return false
        // With nothing airing now, the item is trusted for only 2 minutes.
        if (Epg.currentAt(hit.entries, nowMs) == null && age >= TTL_NO_CURRENT_MS) return false
        return true
    }

    /** Staat er een gids voor de komende uren in, extern of als vers rijk panel-item? */
    @Synchronized
    fun rich(streamId: String): Boolean {
        val now = System.currentTimeMillis()
        // An external guide counts as rich only if it runs at least 8 hours ahead. fresh() needs
        // only 2.
        if (extCovers(streamId, now, 8 * 60 * 60_000L)) return true
        return panelRich(streamId)
    }

    private fun panelRich(streamId: String): Boolean {
        val hit = cache[streamId]
        return hit != null && hit.rich && panelFresh(streamId, System.currentTimeMillis())
    }

    /** Een vers rijk item wordt niet door een niet-rijk item vervangen. */
    @Synchronized
    fun put(streamId: String, entries: List<Epg.Entry>, rich: Boolean = false) {
        if (!rich && panelRich(streamId)) return
        cache[streamId] = Item(entries, System.currentTimeMillis(), rich = rich)
        // For example, 3001 items drops the single oldest one.
        if (cache.size > MAX_ITEMS) {
            // De oudste items vallen eerst weg.
            cache.entries.sortedBy { it.value.time }
                .take(cache.size - MAX_ITEMS).forEach { cache.remove(it.key) }
        }
        scheduleSave()
    }

    private fun scheduleSave() {
        // At most one save is pending. Puts within the 15 s delay share that write.
        if (saveQueued || file == null) return
        saveQueued = true
        Thread {
            Thread.sleep(SAVE_DELAY_MS)
            val text: String
            val dest: java.io.File?
            synchronized(this) {
                // Cleared under the lock before encoding, so a put after this point queues a new
                // save.
                saveQueued = false
                cache.entries.removeAll { Epg.outdated(it.value.entries) }
                text = encode(cache)
                dest = file
            }
            dest ?: return@Thread
            // Eerst naar een tijdelijk bestand, dan hernoemen.
            runCatching {
                val tmp = java.io.File(dest.parentFile, FILE + ".tmp")
                tmp.writeText(text)
                // A write that fails midway leaves the previous file in place.
                tmp.renameTo(dest)
            }
        }.apply { isDaemon = true; name = "epg-cache-save" }.start()
    }

    private fun encode(map: Map<String, Item>): String {
        val root = org.json.JSONObject()
        for ((k, v) in map) {
            val items = org.json.JSONArray()
            for (e in v.entries) items.put(org.json.JSONObject()
                .put("t", e.title).put("s", e.start).put("e", e.end)
                // De beschrijving wordt ingekort bewaard.
                .put("d", e.description.take(400))
                .put("a", e.startEpoch).put("b", e.endEpoch)
                .put("n", e.flaggedNow))
            root.put(k, org.json.JSONObject()
                .put("time", v.time).put("rich", v.rich).put("items", items))
        }
        return root.toString()
    }

    private fun decode(text: String): Map<String, Item> {
        val root = org.json.JSONObject(text)
        val out = HashMap<String, Item>()
        for (k in root.keys()) {
            val node = root.optJSONObject(k) ?: continue
            val arr = node.optJSONArray("items") ?: continue
            val items = ArrayList<Epg.Entry>(arr.length())
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.let { o ->
                    items.add(Epg.Entry(
                        o.optString("t"), o.optString("s"), o.optString("e"),
                        o.optString("d"), o.optLong("a"), o.optLong("b"),
                        o.optBoolean("n")))
                }
            }
            // opt* defaults missing fields to empty strings, 0 and false. An item with no "time"
            // therefore has a huge age and is never panelFresh, yet get() still returns its
            // entries.
            if (items.isEmpty()) continue
            if (Epg.outdated(items)) continue
            out[k] = Item(items, node.optLong("time"), node.optBoolean("rich"))
        }
        return out
    }

    private data class Merged(
        val panel: Item?,
        val extVersion: Int,
        val entries: List<Epg.Entry>?,
    )

    /** Alleen voor unittests: de cache is er maar één, van het proces. */
    @Synchronized
    internal fun clearForTest() {
        cache.clear()
        merged.clear()
        // With file null, scheduleSave queues nothing.
        file = null
    }
}
