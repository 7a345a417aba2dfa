package com.welvivel.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Channel-list loading: Xtream first with an M3U fallback, plus a local
 * file cache (`cacheAgeMs` / `readCache` / `saveCache`).
 *
 * The M3U fallback is skipped when the Xtream failure is an account problem;
 * for a plain M3U URL the list is parsed directly.
 */
object ChannelSource {

    /** Rethrows the **Xtream** failure when the M3U fallback fails too. */
    fun load(url: String): List<Channel> {
        // A URL that Xtream.detect does not recognize is only parsed as M3U, and a download or
        // parse failure there propagates with no fallback.
        val creds = Xtream.detect(url) ?: return M3uParser.parse(httpGet(url))
        return try {
            Xtream.fetchChannels(creds)
        } catch (e: Throwable) {
            // An account problem surfaces as-is, without trying the M3U.
            if ((e as? XtreamException)
                    ?.kind?.let { ListErrors.isAccountProblem(it) } == true
            ) throw e
            try {
                // If the M3U fails too, the original Xtream failure is thrown.
                M3uParser.parse(httpGet(url))
            } catch (fallbackFailed: Throwable) {
                throw e
            }
        }
    }

    // ── Cache ────────────────────────────────────────────────────────────

    private const val FILE = "channels.json"

    /** Cached-list age in ms, or -1 if no cache. */
    fun cacheAgeMs(context: Context): Long {
        val f = File(context.filesDir, FILE)
        // A missing file gives -1, and a file stamped later than the current clock also gives a
        // negative age.
        return if (f.exists()) System.currentTimeMillis() - f.lastModified() else -1L
    }

    /** Last cached channel list, or null when nothing usable is cached. */
    fun readCache(context: Context): List<Channel>? {
        return try {
            val f = File(context.filesDir, FILE)
            if (!f.exists()) return null
            // Malformed content, such as a non-array root or a non-object element, lands in the
            // catch below. Missing fields read as empty strings, and a blank group or logo becomes
            // null, matching the empty strings saveCache writes for null.
            val arr = JSONArray(f.readText())
            val out = ArrayList<Channel>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                out.add(
                    Channel(
                        name = o.optString("name"),
                        url = o.optString("url"),
                        group = o.optString("group").ifBlank { null },
                        logo = o.optString("logo").ifBlank { null },
                        adult = o.optBoolean("adult", false),
                    )
                )
            }
            out
        } catch (e: Throwable) {
            null   // corrupt cache → behave as no cache
        }
    }

    /** Persist the list via a temporary file renamed over the cache. */
    fun saveCache(context: Context, channels: List<Channel>) {
        try {
            val arr = JSONArray()
            for (c in channels) {
                arr.put(
                    JSONObject()
                        .put("name", c.name)
                        .put("url", c.url)
                        .put("group", c.group ?: "")
                        .put("logo", c.logo ?: "")
                        .put("adult", c.adult)
                )
            }
            val target = File(context.filesDir, FILE)
            val tmp = File(context.filesDir, "$FILE.tmp")
            tmp.writeText(arr.toString())
            // When renaming over the existing file fails, the old cache is deleted and the rename
            // retried. If that also fails, no cache remains until the next successful save.
            if (!tmp.renameTo(target)) {
                target.delete()
                tmp.renameTo(target)
            }
        } catch (e: Throwable) {
            // cache is best-effort
        }
    }
}
