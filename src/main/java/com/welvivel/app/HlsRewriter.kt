package com.welvivel.app

import java.net.URI

/**
 * Rewriting of HLS manifests (m3u8).
 *
 * String transformation only, with no Android dependency.
 *
 *  1) [absolutize] — relative URIs → absolute.
 *  2) [stabilizeSegments] — points each segment to `<base>/s/<alias>/<name>`.
 *  3) [pickSegmentTarget] — picks the requested segment line.
 */
object HlsRewriter {
    /**
     * Only quoted attribute values are matched.
     */
    private val URI_ATTRIBUTE = Regex("""URI="([^"]*)"""")

    // Segment name in the format `<number>_<number>.ts`, e.g.: `11439_6746.ts`.
    private val SEGMENT_NAME = Regex("""^[0-9]+_[0-9]+\.ts$""")

    /**
     * Returns the manifest with every relative URI made absolute against [effectiveUrl].
     * If [effectiveUrl] is not a valid URI, returns the manifest untouched.
     */
    fun absolutize(manifest: String, effectiveUrl: String): String {
        // A base that cannot be parsed returns the manifest as it is, with nothing trimmed.
        val base = try { URI(effectiveUrl) } catch (_: Throwable) { return manifest }
        // Every line comes back trimmed, which also drops a trailing "\r" from CRLF manifests.
        return manifest.split("\n").joinToString("\n") { rewriteLine(it, base) }
    }

    /**
     * Points each segment line whose name matches [SEGMENT_NAME] to
     * `<segmentBase>/s/<alias>/<name>`.
     *
     * Empty lines and tags pass through untouched; the other lines that the regex does not
     * recognize come out trimmed, with no other change.
     */
    fun stabilizeSegments(absolutized: String, segmentBase: String, alias: String): String {
        return absolutized.split("\n").joinToString("\n") { line ->
            val uri = line.trim()
            when {
                // Empty lines and tags keep their original spacing here, unlike the segment lines.
                uri.isEmpty() -> line
                uri.startsWith("#") -> line
                else -> {
                    val name = uri.substringAfterLast('/')
                    // Example: ".../a/11439_6746.ts" becomes
                    // "<segmentBase>/s/<alias>/11439_6746.ts". A name with a query string does not
                    // match and is only trimmed.
                    if (SEGMENT_NAME.matches(name)) "$segmentBase/s/$alias/$name" else uri
                }
            }
        }
    }

    /**
     * Returns the segment line whose raw name matches [wanted].
     *
     * With no match, returns the first segment of the manifest; `null` if
     * [exactOnly] is on or if there is no segment at all.
     */
    fun pickSegmentTarget(absolutized: String, wanted: String, exactOnly: Boolean = false): String? {
        var first: String? = null
        absolutized.split("\n").forEach { line ->
            val uri = line.trim()
            if (uri.isEmpty() || uri.startsWith("#")) return@forEach
            if (!SEGMENT_NAME.matches(uri.substringAfterLast('/'))) return@forEach
            // The first segment is recorded before the match test, so the fallback is always the
            // earliest segment.
            if (first == null) first = uri
            if (uri.substringAfterLast('/') == wanted) return uri
        }
        return if (exactOnly) null else first
    }

    private fun rewriteLine(raw: String, base: URI): String {
        val line = raw.trim()
        if (line.isEmpty()) return ""
        if (line.startsWith("#")) return rewriteAttributes(line, base)
        return resolve(base, line)
    }

    /**
     * Handles the URIs that live inside a tag's attributes (`URI="..."`),
     * for example EXT-X-MAP, EXT-X-KEY and EXT-X-MEDIA.
     */
    private fun rewriteAttributes(line: String, base: URI): String {
        if (!line.contains("URI=\"")) return line
        return URI_ATTRIBUTE.replace(line) { m -> "URI=\"${resolve(base, m.groupValues[1])}\"" }
    }

    // Uses the result only if the scheme is http/https; otherwise returns the original target.
    private fun resolve(base: URI, target: String): String {
        return try {
            // An already absolute target resolves to itself.
            val resolved = base.resolve(target)
            // Other schemes, such as data: or key schemes, keep the target exactly as written.
            if (resolved.scheme?.lowercase() == "http" || resolved.scheme?.lowercase() == "https") {
                resolved.toString()
            } else {
                target
            }
        } catch (_: Throwable) {
            target
        }
    }
}
