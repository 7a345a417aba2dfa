package com.welvivel.app

import java.text.Normalizer

/**
 * Same-channel sources for stability failover: other live streams whose
 * names reduce to the same base name, ranked by the quality tokens in
 * their names.
 */
object ChannelTwins {

    /** Rank of a name with no quality token. */
    const val DEFAULT_RANK = 1

    /** Automatic switches allowed, see [autoSwitchAllowed]. */
    const val MAX_AUTO_SWITCHES = 2

    /** Most twins returned by [rank]. */
    const val MAX_TWINS = 5

    // Stability rank per quality token (higher = higher quality).
    private val RANK: Map<String, Int> = mapOf(
        "SD" to 0, "LQ" to 0,
        "HD" to DEFAULT_RANK, "HQ" to DEFAULT_RANK,
        "HD+" to DEFAULT_RANK,
        "H264" to DEFAULT_RANK, "AVC" to DEFAULT_RANK,
        "25FPS" to DEFAULT_RANK, "30FPS" to DEFAULT_RANK,

        "FHD" to 2,

        "2K" to 3,
        "HEVC" to 3, "RAW" to 3,
        "50FPS" to 3, "60FPS" to 3, "100FPS" to 3,

        "4K" to 4,
        "UHD" to 4, "HDR" to 4, "HDR10" to 4, "HLG" to 4,
        "8K" to 5,
    )

    private val PLAIN_NOISE = setOf("BACKUP", "FPS", "SDR")

    /** Noise only inside brackets; outside them `B` stays part of the name. */
    private val BRACKET_ONLY_NOISE = setOf("B")

    // Token boundary: no letter or digit directly before / after.
    private const val NB = "(?<![\\p{L}\\p{N}])"
    /**
     * With these boundaries, `X265` matches in `BBC X265` but not inside `ABX265`.
     */
    private const val NA = "(?![\\p{L}\\p{N}])"

    // Modifier letters and superscripts are spaced out before NFKD so they
    // end up as separate tokens.
    private val MODIFIERS = Regex("[\\p{Lm}\\u00B2\\u00B3\\u00B9\\u2070-\\u209F]+")
    private val MARKS = Regex("\\p{M}+")

    /**
     * Notation aliases → the canonical tokens the rank table understands:
     * `1080P` and `1080I` both become `FHD`, `H.265` is `HEVC`, `60 FPS`
     * is `60FPS`.
     */
    private val CANON: List<Pair<Regex, String>> = listOf(
        Regex(NB + "[HX]\\.?265" + NA) to " HEVC ",
        Regex(NB + "[HX]\\.?264" + NA) to " H264 ",
        Regex(NB + "(\\d{2,3})\\s*FPS" + NA) to " \$1FPS ",
        Regex(NB + "FULL\\s*-?\\s*HD" + NA) to " FHD ",
        Regex(NB + "ULTRA\\s*-?\\s*HD" + NA) to " UHD ",
        Regex(NB + "(?:2160|4320)\\s*P" + NA) to " 4K ",
        Regex(NB + "1080\\s*[PI]" + NA) to " FHD ",
        Regex(NB + "720\\s*P" + NA) to " HD ",
        Regex(NB + "(?:576|480)\\s*[PI]" + NA) to " SD ",
    )

    private fun canonical(name: String): String {
        // Spacing keeps `HD²` from becoming the single token `HD2` once NFKD turns `²` into `2`.
        var s = MODIFIERS.replace(name) { " ${it.value} " }
        // NFKD splits an accented letter into its base letter plus a mark, so stripping marks
        // turns `É` into `E`. Uppercasing comes before CANON because its patterns are upper-case
        // only.
        s = Normalizer.normalize(s, Normalizer.Form.NFKD).replace(MARKS, "").uppercase()
        // Replacements are padded with spaces so they split from neighbouring text, for example
        // `1080p` becomes ` FHD `.
        for ((pattern, token) in CANON) s = pattern.replace(s, token)
        return s
    }

    // `+` is kept inside tokens so `HD+` stays one token; tokens made only
    // of `+` are dropped in [tokens].
    private val SPLIT = Regex("[^\\p{L}\\p{N}+]+")

    /** Non-empty words of [s], skipping those made only of `+`. */
    private fun tokens(s: String): List<String> =
        s.split(SPLIT).filter { token ->
            token.isNotEmpty() && !token.all { it == '+' }
        }

    private fun isNoise(token: String): Boolean =
        token in RANK || token in PLAIN_NOISE || FPS_TOKEN.matches(token)

    /**
     * Matching name: quality noise removed. A bracketed part is dropped when
     * all its words are noise, otherwise its content is kept.
     */
    fun baseName(name: String): String {
        val s = canonical(name)
        // Only brackets with no bracket inside them match, and the opener and closer need not
        // agree, so `[HD)` and `|HD|` both match.
        val cleaned = BRACKET.replace(s) { m ->
            val content = m.groupValues[1]
            // An empty bracket has no tokens, so it counts as all noise and is dropped.
            val allNoise = tokens(content).all { isNoise(it) || it in BRACKET_ONLY_NOISE }
            if (allNoise) " " else " $content "
        }
        // For example, `Sport 1 HD [Backup]` and `Sport 1 (B)` both give `SPORT 1`, while `Sport 1
        // B` keeps the `B`.
        return tokens(cleaned).filterNot(::isNoise).joinToString(" ")
    }

    private val BRACKET = Regex("[\\[({|]([^\\[\\](){}|]*)[\\])}|]")

    private val FPS_TOKEN = Regex("\\d{2,3}FPS")

    /** Highest rank among the name's quality tokens, or [DEFAULT_RANK]. */
    fun stabilityRank(name: String): Int =
        tokens(canonical(name)).mapNotNull { RANK[it] }.maxOrNull() ?: DEFAULT_RANK

    /** Grouping key: base name without spaces. */
    fun matchKey(name: String): String = baseName(name).replace(" ", "")

    fun isLive(channel: Channel): Boolean =
        StreamKey.kindOf(channel.url) == MediaKind.LIVE

    /**
     * Same-channel twins: equal match key, live, different stream, and no
     * adult channel for a non-adult current one. Deduplicated by stream key
     * and ranked.
     */
    fun twins(all: List<Channel>, current: Channel): List<Channel> {
        if (!isLive(current)) return emptyList()
        val key = matchKey(current.name)
        // Without this check, a name made only of noise would pair with every other all-noise
        // channel.
        if (key.isEmpty()) return emptyList()
        val self = StreamKey.of(current.url)
        val seen = HashSet<String>()
        val result = ArrayList<Channel>()
        for (c in all) {
            if (c.url == current.url || !isLive(c)) continue
            // The filter is one-way, so an adult current channel may still get non-adult twins.
            if (c.adult && !current.adult) continue
            if (matchKey(c.name) != key) continue
            val k = StreamKey.of(c.url)
            if (k == self) continue               // same stream
            // Only the first channel seen for each stream key is kept, in list order.
            if (seen.add(k)) result.add(c)
        }
        return rank(current, result)
    }

    /**
     * Candidates ranked at or below the current stream come first (highest
     * first), then those above it (lowest first); at most [MAX_TWINS].
     */
    fun rank(current: Channel, candidates: List<Channel>): List<Channel> {
        val cur = stabilityRank(current.name)
        val keyed = candidates.map { it to stabilityRank(it.name) }
        // With a current FHD stream (2) and candidates ranked 4, 0, 2, 3, the order is 2, 0, 3, 4.
        // Sorting is stable, so equal ranks keep their input order.
        val down = keyed.filter { it.second <= cur }.sortedByDescending { it.second }
        val up = keyed.filter { it.second > cur }.sortedBy { it.second }
        return (down + up).map { it.first }.take(MAX_TWINS)
    }

    /** May another automatic switch be attempted after [done] switches? */
    fun autoSwitchAllowed(done: Int): Boolean =
        done in 0 until MAX_AUTO_SWITCHES
}
