/*
 * Turns M3U playlist text into a list of Channel objects in one pass over its lines. An #EXTINF
 * line holds a pending channel with name, group and logo but an empty URL, which a later #EXTGRP
 * line may give a missing group. The next line that is not a directive supplies the URL and emits
 * that channel. A URL line with nothing pending becomes a channel named after the URL.
 */
package com.welvivel.app

/**
 * Parser voor M3U en M3U8 playlists (IPTV).
 *
 * Ondersteunde formaten:
 * - `#EXTINF` regels met attributen en een naam na de komma
 * - Plain URL-regels als alternatief.
 */
object M3uParser {

    /**
     * Keys are lowercased when collected, so attribute lookups ignore case; a value cannot contain
     * a double quote.
     */
    private val attrRegex = Regex("""([\w-]+)="([^"]*)"""")

    fun parse(content: String): List<Channel> {
        val channels = mutableListOf<Channel>()
        var pending: Channel? = null

        for (rawLine in content.lineSequence()) {
            // Strips a leading byte-order mark so the first directive is still recognised.
            val line = rawLine.trim().trimStart('\uFEFF')
            if (line.isEmpty()) continue

            when {
                // A second #EXTINF before any URL replaces the pending channel, which is then
                // dropped.
                line.startsWith("#EXTINF", ignoreCase = true) -> {
                    val attrs = attrRegex.findAll(line).associate {
                        it.groupValues[1].lowercase() to it.groupValues[2]
                    }
                    // The name falls back from the text after the comma to tvg-name, then to the
                    // localized default.
                    val name = nameAfterComma(line).ifEmpty {
                        attrs["tvg-name"] ?: AppText.get(R.string.misc_name_channel, "Kanaal")
                    }
                    pending = Channel(
                        name,
                        "",
                        attrs["group-title"],
                        attrs["tvg-logo"]
                    )
                }
                line.startsWith("#EXTGRP", ignoreCase = true) -> {
                    val opt = line.substringAfter(':', "").trim()
                    pending?.let { ch ->
                        if (ch.group.isNullOrBlank()) {
                            // Only fills a blank group; an empty #EXTGRP value leaves it null.
                            pending = ch.copy(group = opt.ifEmpty { null })
                        }
                    }
                }
                line.startsWith("#") -> {
                    // overige M3U directives negeren
                }
                else -> {
                    val ch = pending
                    if (ch != null) {
                        channels += ch.copy(url = line)
                        pending = null
                    } else {
                        // plain URL-regel zonder EXTINF
                        channels += Channel(name = nameFromUrl(line), url = line)
                    }
                }
            }
        }
        return channels
    }

    /**
     * Pakt de tekst na de eerste komma die niet binnen aanhalingstekens staat
     * (attribuutwaarden tussen quotes kunnen komma's bevatten).
     */
    private fun nameAfterComma(extinfLine: String): String {
        val body = if (extinfLine.contains(':')) extinfLine.substringAfter(':') else extinfLine
        var inQuotes = false
        var commaIndex = -1
        // For `#EXTINF:-1 group-title="A, B",News`, the comma inside quotes is skipped and the
        // result is "News".
        for (i in body.indices) {
            when (body[i]) {
                '"' -> inQuotes = !inQuotes
                ',' -> if (!inQuotes && commaIndex < 0) { commaIndex = i }
            }
        }
        return if (commaIndex >= 0) body.substring(commaIndex + 1).trim() else ""
    }

    private fun nameFromUrl(url: String): String {
        val bare = url.substringBefore('?').trimEnd('/')
        val last = bare.substringAfterLast('/')
        return last.ifEmpty { url }
    }
}
