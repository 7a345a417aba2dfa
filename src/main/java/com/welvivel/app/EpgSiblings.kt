package com.welvivel.app

import java.util.Locale

/** Zenders die dezelfde gids delen, op naam gematcht: de naam zonder
 *  kwaliteitsaanduidingen en markeringen dient als sleutel. */
object EpgSiblings {

    private val quality =
        Regex("\\b(UHD|FHD|HD|SD|4K|8K|HEVC|H265|H\\.265|RAW|50FPS|60FPS|1080P|720P|2160P)\\b",
            RegexOption.IGNORE_CASE)

    /** Markeringstekens die in zendernamen voorkomen. */
    private val marks = Regex("[◉●○]")
    private val spaces = Regex("\\s+")

    private var byKey: Map<String, List<String>> = emptyMap()
    private var keyOf: Map<String, String> = emptyMap() // streamId -> sleutel

    /** De naam tot een sleutel, of null als er niets overblijft om op te matchen. */
    fun key(name: String): String? {
        // Example: "news hd ●" becomes "NEWS". "TV HD" leaves "TV", which is too short, so it
        // gives null.
        val cleaned = name
            .replace(marks, " ")
            .replace(quality, " ")
            .replace(spaces, " ")
            .trim()
            .trim('-', '|', ' ')
            .uppercase(Locale.ROOT)
        // Te korte namen en namen die met "#" beginnen tellen niet mee.
        if (cleaned.length < 3 || cleaned.startsWith("#")) return null
        return cleaned
    }

    /** Bouw de index opnieuw op uit de live-zenders. */
    @Synchronized
    fun register(channels: List<Channel>) {
        val map = HashMap<String, MutableList<String>>()
        val keys = HashMap<String, String>()
        for (ch in channels) {
            // Only live streams are indexed.
            if (!ch.url.contains("/live/")) continue
            val sid = Epg.streamId(ch.url) ?: continue
            val key = key(ch.name) ?: continue
            map.getOrPut(key) { mutableListOf() }
                .let { if (sid !in it) it.add(sid) }
            keys[sid] = key
        }
        // Both maps are replaced as a whole. Readers see either the old index or the new one.
        byKey = map
        keyOf = keys
    }

    /** De broertjes van een zender, de zender zelf niet mee. */
    @Synchronized
    fun of(streamId: String): List<String> {
        val key = keyOf[streamId] ?: return emptyList()
        // An unknown stream or a lone stream gives an empty list.
        return byKey[key].orEmpty().filter { it != streamId }
    }
}
