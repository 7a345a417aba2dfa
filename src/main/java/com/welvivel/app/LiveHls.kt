package com.welvivel.app

import java.net.URI

/**
 * Minimal HLS parser:
 *   - media-playlist sequence + segments are read directly,
 *   - for a master playlist only the first STREAM-INF child URL is returned, for the caller
 *     to fetch; segments stays empty in that case.
 */
object LiveHls {

    data class Segment(val seq: Long, val durationS: Double, val url: String, val discontinuity: Boolean)

    /**
     * @property variantUrl non-null when the parsed text was a master playlist (STREAM-INF),
     *   pointing at the first child playlist. Segments of a master itself is empty.
     * @property ended whether the playlist carries an EXT-X-ENDLIST tag.
     */
    data class Playlist(
        val targetDurationS: Int,
        val mediaSequence: Long,
        val segments: List<Segment>,
        val ended: Boolean,
        val variantUrl: String?,
    ) {
        /**
         * With no segments this is mediaSequence - 1; for example, sequence 100 with 3 segments
         * gives 102.
         */
        val lastSeq: Long get() = mediaSequence + segments.size - 1
    }

    /** Resolves [ref] (segment URI or variant URI) against [base]; returns [ref] unchanged on failure. */
    fun resolve(base: String, ref: String): String =
        try {
            // URI rejects raw spaces, so they are escaped first; any other invalid character falls
            // to the catch.
            URI(base).resolve(ref.replace(" ", "%20")).toString()
        } catch (e: Exception) {
            ref
        }

    /** Parses one playlist fetch, returning whatever it managed to recognize. */
    fun parse(text: String, baseUrl: String): Playlist {
        var targetDuration = 10
        var mediaSequence = 0L
        // -1 marks "no EXTINF seen", because 0.0 is a real result when an EXTINF duration fails to
        // parse.
        var pendingDuration = -1.0
        var pendingDiscontinuity = false
        var ended = false
        var sawStreamInf = false
        var variantUrl: String? = null

        // (durationS, url, discontinuity) -- the EXT-X-DISCONTINUITY tag applies to the next
        // segment below it, so we queue it until the URL line arrives.
        val raw = ArrayList<Triple<Double, String, Boolean>>()

        for (line in text.lineSequence()) {
            val t = line.trim()
            if (t.isEmpty()) continue
            when {
                t.startsWith("#EXT-X-TARGETDURATION:") ->
                    t.substringAfter(':').trim().toDoubleOrNull()?.let { targetDuration = kotlin.math.ceil(it).toInt() }
                t.startsWith("#EXT-X-MEDIA-SEQUENCE:") ->
                    mediaSequence = t.substringAfter(':').trim().toLongOrNull() ?: 0L
                t.startsWith("#EXTINF:") ->
                    pendingDuration = t.substringAfter(':').substringBefore(',').trim().toDoubleOrNull() ?: 0.0
                // The prefix check alone would also match EXT-X-DISCONTINUITY-SEQUENCE, wrongly
                // flagging the next segment as a discontinuity.
                t.startsWith("#EXT-X-DISCONTINUITY") && !t.startsWith("#EXT-X-DISCONTINUITY-SEQUENCE") ->
                    pendingDiscontinuity = true
                t.startsWith("#EXT-X-ENDLIST") -> ended = true
                t.startsWith("#EXT-X-STREAM-INF") -> sawStreamInf = true
                !t.startsWith("#") -> {
                    if (sawStreamInf) {
                        if (variantUrl == null) variantUrl = resolve(baseUrl, t)
                        // Each STREAM-INF claims only the next URL line, so later plain lines
                        // still count as segments.
                        sawStreamInf = false
                    } else {
                        raw.add(Triple(if (pendingDuration >= 0) pendingDuration else targetDuration.toDouble(),
                            resolve(baseUrl, t), pendingDiscontinuity))
                        pendingDiscontinuity = false
                        pendingDuration = -1.0
                    }
                }
            }
        }

        // A master playlist has no usable segments of its own; the caller follows variantUrl.
        val segments = if (variantUrl != null) emptyList() else raw.mapIndexed { i, (dur, url, disc) ->
            Segment(mediaSequence + i, dur, url, disc)
        }
        return Playlist(targetDuration, mediaSequence, segments, ended, variantUrl)
    }
}
