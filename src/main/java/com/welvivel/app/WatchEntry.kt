/*
 * Holds one title's playback position and converts it to and from JSON. The watched, resume and
 * progress values are computed on each read from position and duration through WatchMath.
 * toChannel puts credentials back into the stored URL to rebuild a playable channel.
 */
package com.welvivel.app

import org.json.JSONObject

/** A watch-history record. Carrying the stream URL (sans password) lets us rebuild a playable
 *  channel for Continue Watching. */
data class WatchEntry(
    val key: String,
    val kind: MediaKind,
    val title: String,
    val url: String,
    val logo: String? = null,
    val group: String? = null,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val updatedAt: Long = 0L,
    val seriesId: String? = null, // episodes only — collapse a whole show to one row
    val seriesName: String? = null
) {
    /**
     * A position of 92,000 ms out of 100,000 ms counts as watched, and resumeMs then gives 0.
     */
    val watched get() = WatchMath.isWatched(positionMs, durationMs)
    val resumeMs get() = WatchMath.resumeFrom(positionMs, durationMs)
    val progress get() = WatchMath.progress(positionMs, durationMs)

    fun toChannel(creds: Xtream.Credentials?) = Channel(
        name = title,
        url = StreamKey.withCredentials(url, creds),
        group = group,
        logo = logo,
    )

    /**
     * A null logo, group or series field is written as an empty string, which fromJson reads back
     * as null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("key", key).put("kind", kind.name).put("title", title).put("url", url)
        .put("logo", logo ?: "").put("group", group ?: "").put("pos", positionMs)
        .put("dur", durationMs).put("at", updatedAt).put("sid", seriesId ?: "").put("sname", seriesName ?: "")

    companion object {
        // A missing key makes getString throw, so the whole record becomes null, while an unknown
        // kind falls back to OTHER.
        fun fromJson(o: JSONObject): WatchEntry? = runCatching {
            WatchEntry(
                key = o.getString("key"),
                kind = runCatching { MediaKind.valueOf(o.optString("kind")) }.getOrDefault(MediaKind.OTHER),
                title = o.optString("title"),
                url = o.optString("url"),
                logo = o.optString("logo").ifBlank { null },
                group = o.optString("group").ifBlank { null },
                positionMs = o.optLong("pos"),
                durationMs = o.optLong("dur"),
                updatedAt = o.optLong("at"),
                seriesId = o.optString("sid").ifBlank { null },
                seriesName = o.optString("sname").ifBlank { null },
            )
        }.getOrNull()
    }
}
