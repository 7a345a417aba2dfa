package com.welvivel.app

import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Pure, Android-free rules behind the player.
 */
object PlayerLogic {

    // --- Thresholds ----------------------------------------------------------------

    /** Graduated catch-up, below this amount of buffer -> 0.96x. */
    const val ENGINE_BUILD_BELOW_MS = 75_000L
    /** At or above this amount of buffer -> 1.0x again. */
    const val ENGINE_BUILD_UNTIL_MS = 85_000L
    /** How far behind the live edge counts as "behind live" at all. */
    const val LIVE_BEHIND_THRESHOLD_MS = 8_000L
    /**
     * Live seeks never land before this position, and a live window no longer than
     * this allows no seeking at all.
     */
    const val LIVE_REWIND_MARGIN_MS = 15_000L
    /** A live stream paused longer than this snaps back to the live edge. */
    const val LIVE_SNAP_AFTER_PAUSE_MS = 20_000L
    const val SLOW_START_MS = 8_000L
    const val RESUME_PROMPT_MS = 6_000L
    const val SAVE_POSITION_MS = 15_000L
    const val SEEK_STEP_MS = 10_000L
    const val NEXT_EPISODE_COUNTDOWN_S = 10
    const val ZAP_DEBOUNCE_MS = 400L
    const val CAST_WAIT_MS = 4_000L
    /** Local relay ports recognised by [isRelayUrl]. */
    val RELAY_PORTS = 8477..8486
    /**
     * Only a port written right after the host counts, and it must be followed by /, ?, # or the
     * end. A url without an explicit port never matches.
     */
    private val HOST_PORT = Regex("^https?://[^/:?#]+:(\\d+)(?:[/?#]|$)", RegexOption.IGNORE_CASE)

    fun isRelayUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        // Digits too long for an Int turn into null through toIntOrNull, so the url is simply not
        // a relay.
        val port = HOST_PORT.find(url)?.groupValues?.get(1)?.toIntOrNull() ?: return false
        return port in RELAY_PORTS
    }
    /** Sleep timer choices in minutes. */
    val SLEEP_CHOICES = listOf(15, 30, 60, 90, 0)

    // --- Open mode -----------------------------------------------------------------

    enum class OpenMode { SHOW_CAST, PLAY }

    /**
     * An explicit [showCastExtra] always shows the cast screen; otherwise an index or
     * url plays directly.
     */
    fun openMode(showCastExtra: Boolean, hasIndex: Boolean, hasUrl: Boolean): OpenMode =
        if (!showCastExtra && (hasIndex || hasUrl)) OpenMode.PLAY else OpenMode.SHOW_CAST

    // --- Channel list resolution ---------------------------------------------------

    /**
     * The channel list and index the player works with.
     */
    data class Resolved(
        val list: List<Channel>,
        val index: Int,
        /** Built from the extras rather than the visible list. */
        val rebuilt: Boolean,
    )

    /**
     * An url matching an existing channel reuses that entry; anything else gets a single
     * synthetic entry. Without an url, [index] is clamped into [visible]; null when it is empty.
     */
    fun resolveChannels(
        visible: List<Channel>,
        index: Int,
        extraUrl: String?,
        extraName: String?,
        extraGroup: String?,
        extraLogo: String?,
    ): Resolved? {
        if (!extraUrl.isNullOrBlank()) {
            // Fast path for when the given index already points at the url.
            if (visible.getOrNull(index)?.url == extraUrl) return Resolved(visible, index, rebuilt = false)
            val match = visible.indexOfFirst { it.url == extraUrl }
            // Among duplicate urls the first one wins.
            if (match >= 0) return Resolved(visible, match, rebuilt = false)
            val synthetic = Channel(
                name = extraName?.takeIf { it.isNotBlank() }.orEmpty(), url = extraUrl,
                group = extraGroup?.takeIf { it.isNotBlank() },
                logo = extraLogo?.takeIf { it.isNotBlank() },
            )
            // The synthetic list has one entry, so the incoming index is dropped for 0.
            return Resolved(listOf(synthetic), 0, rebuilt = true)
        }
        if (visible.isEmpty()) return null
        /**
         * An out-of-range index is clamped; for example, -1 becomes 0.
         */
        return Resolved(visible, index.coerceIn(0, visible.lastIndex), rebuilt = false)
    }

    /** Which entry of [list] is the currently playing stream - by matching stream keys. */
    fun indexOfSource(list: List<Channel>, source: String?): Int {
        if (source.isNullOrBlank()) return -1
        val key = StreamKey.of(source)
        return list.indexOfFirst { StreamKey.of(it.url) == key }
    }

    // --- Start position / autoplay -------------------------------------------------

    data class StartPosition(val positionMs: Long, val offerRestart: Boolean)

    /**
     * Only movies and episodes resume: an explicit [extraStartMs] wins, a negative one
     * falls back to [storedResumeMs]. A restart is offered whenever the position is past zero.
     */
    fun startPosition(kind: MediaKind, extraStartMs: Long, storedResumeMs: Long): StartPosition =
        when (kind) {
            MediaKind.MOVIE, MediaKind.EPISODE -> {
                // An extraStartMs of 0 is explicit, so playback starts at zero with no restart
                // offered, even when a resume position is stored.
                val resume = if (extraStartMs >= 0L) extraStartMs else storedResumeMs.coerceAtLeast(0L)
                StartPosition(resume, resume > 0L)
            }
            else -> StartPosition(0L, false)
        }

    // --- Series / zapping ----------------------------------------------------------

    /**
     * The next entry when both the current and the next entry are episodes, else null.
     */
    fun nextEpisodeIndex(list: List<Channel>, index: Int): Int? {
        // An index out of range yields null here as well.
        if (list.getOrNull(index)?.let { StreamKey.kindOf(it.url) } != MediaKind.EPISODE) return null
        val next = index + 1
        val target = list.getOrNull(next) ?: return null
        return next.takeIf { StreamKey.kindOf(target.url) == MediaKind.EPISODE }
    }

    /**
     * Episodes step without wrapping; everything else wraps around the list.
     */
    fun zapTarget(kind: MediaKind, index: Int, delta: Int, size: Int): Int {
        if (size <= 0) return -1
        if (kind == MediaKind.EPISODE) {
            val moved = index + delta
            // Returns -1 at either end of the list instead of wrapping.
            return if (moved in 0 until size) moved else -1
        }
        return wrap(index, delta, size)
    }

    fun wrap(index: Int, delta: Int, size: Int): Int {
        if (size <= 0) return -1
        // Kotlin's % keeps the sign of the dividend, so the extra "+ size) % size" folds negatives
        // back into 0 until size. For example, index 0, delta -1, size 5 gives -1 % 5 = -1, then
        // (-1 + 5) % 5 = 4.
        return (((index + delta) % size) + size) % size
    }

    /** Movies don't zap; everything else does once the list has at least two entries. */
    fun zapAllowed(kind: MediaKind, listSize: Int): Boolean =
        listSize >= 2 && kind != MediaKind.MOVIE

    // --- Search / swipe / seek -----------------------------------------------------

    /** Indices of [names] matching the search terms of [query] - see [ListSearch]. */
    fun filterIndices(names: List<String>, query: String): List<Int> {
        val terms = ListSearch.terms(query)
        // A query with no terms keeps every index.
        if (terms.isEmpty()) return names.indices.toList()
        return names.indices.filter { ListSearch.matches(ListSearch.normalize(names[it]), terms) }
    }

    /** Same, against keys that are already normalized. */
    fun filterPreNormalized(searchKeys: List<String>, query: String): List<Int> =
        ListSearch.filter(searchKeys, ListSearch.terms(query))

    enum class Resize {
        FIT, FILL, ZOOM;

        fun next() = when (this) {
            FIT -> FILL
            FILL -> ZOOM
            ZOOM -> FIT
        }

        companion object {
            fun parse(name: String?): Resize =
                values().find { it.name == name } ?: FIT
        }
    }

    enum class Swipe { NONE, DOWN, UP, LEFT, RIGHT, FROM_RIGHT_EDGE }

    /**
     * Vertical flings need 800 px/s and horizontal ones 600 px/s, each at least twice as
     * long along their own axis; a leftward swipe starting within [edgePx] of the right
     * edge is [Swipe.FROM_RIGHT_EDGE].
     */
    fun classifySwipe(
        startX: Float,
        startY: Float,
        endX: Float,
        endY: Float,
        velocityX: Float,
        velocityY: Float,
        width: Int,
        minPx: Float,
        edgePx: Float,
    ): Swipe {
        val dx = endX - startX
        val dy = endY - startY
        // Vertical flings are tested before horizontal ones. Their velocity sign must match the
        // direction, while horizontal flings compare absolute velocity.
        if (dy >= minPx && velocityY >= 800f && dy >= 2 * abs(dx)) return Swipe.DOWN
        if (-dy >= minPx && velocityY <= -800f && -dy >= 2 * abs(dx)) return Swipe.UP
        // The twice-as-long rule on each axis leaves roughly diagonal swipes as NONE.
        if (abs(dx) < minPx || abs(velocityX) < 600f || abs(dx) < 2 * abs(dy)) return Swipe.NONE
        return when {
            // Only a leftward swipe checks the edge; a rightward one starting near the right edge
            // is still RIGHT.
            dx < 0f && startX >= width - edgePx -> Swipe.FROM_RIGHT_EDGE
            dx < 0f -> Swipe.LEFT
            else -> Swipe.RIGHT
        }
    }

    /**
     * A drag counts as vertical once it covers [minPx] and is at least twice as tall as wide.
     */
    fun isVerticalDrag(dx: Float, dy: Float, minPx: Float): Boolean =
        abs(dy) >= minPx && abs(dy) >= 2 * abs(dx)

    /** Moves a 0..1 level by the drag; 80% of the height covers the full range. */
    fun levelAfterDrag(start: Float, dyPx: Float, heightPx: Int): Float {
        // Guards the division below against a zero height.
        if (heightPx <= 0) return start.coerceIn(0f, 1f)
        // Dragging upward (negative dy) raises the level. For example, start 0.5 and dy -400 on a
        // 1000 px height give 0.5 + 400/800 = 1.0.
        return (start - dyPx / (heightPx * 0.8f)).coerceIn(0f, 1f)
    }

    fun seekTarget(positionMs: Long, deltaMs: Long, durationMs: Long): Long {
        val next = (positionMs + deltaMs).coerceAtLeast(0L)
        // A non-positive duration is treated as unknown, so only the lower bound applies.
        return if (durationMs > 0L) next.coerceAtMost(durationMs) else next
    }

    /**
     * Seek target inside a live window: null when the window is no longer than
     * [LIVE_REWIND_MARGIN_MS] or the target comes within a second of [livePointMs];
     * never below [LIVE_REWIND_MARGIN_MS].
     */
    fun liveSeekTarget(positionMs: Long, deltaMs: Long, livePointMs: Long): Long? {
        if (livePointMs <= LIVE_REWIND_MARGIN_MS) return null
        val target = positionMs + deltaMs
        // A target within a second of the live point returns null instead of seeking. For example,
        // live point 60000, position 50000 and delta 10000 give 60000 >= 59000, so the result is
        // null.
        if (target >= livePointMs - 1_000L) return null
        // For example, position 20000 and delta -10000 give 10000, which is raised to 15000.
        return target.coerceAtLeast(LIVE_REWIND_MARGIN_MS)
    }

    /**
     * How far [positionMs] trails the live point; 0 when there is no live point.
     */
    fun behindLiveMs(positionMs: Long, livePointMs: Long): Long =
        if (livePointMs <= 0L) 0L else (livePointMs - positionMs).coerceAtLeast(0L)

    /**
     * Position within an EPG slot, 0..1000. null when the times are unusable.
     */
    fun epgProgress(startEpoch: Long, endEpoch: Long, nowSec: Long): Int? {
        if (startEpoch <= 0L || endEpoch <= startEpoch) return null
        // nowSec must use the same unit as the epochs. For example, start 1000, end 2000 and now
        // 1250 give 250; times before the start give 0 and times after the end give 1000.
        return ((nowSec - startEpoch).toDouble() / (endEpoch - startEpoch))
            .coerceIn(0.0, 1.0).let { (it * 1000).roundToInt() }
    }

    // --- Screen / orientation ------------------------------------------------------

    enum class Orientation { SENSOR_LANDSCAPE, PORTRAIT, UNSPECIFIED }

    /**
     * While casting the orientation is left unspecified; otherwise portrait when
     * preferred, else sensor landscape.
     */
    fun orientationFor(casting: Boolean, preferPortrait: Boolean): Orientation = when {
        casting -> Orientation.UNSPECIFIED
        preferPortrait -> Orientation.PORTRAIT
        else -> Orientation.SENSOR_LANDSCAPE
    }

    // --- PiP math ------------------------------------------------------------------

    const val PIP_MAX_NUM = 239   // 2.39:1 ceiling
    const val PIP_MAX_DEN = 100
    /** Aspect ratio for picture-in-picture, clamped to 2.39:1 either way; 16:9 without a size. */
    fun pipAspect(width: Int, height: Int, pixelRatio: Float = 1f): Pair<Int, Int> {
        if (width <= 0 || height <= 0) return 16 to 9
        // A non-positive pixel ratio counts as 1. For example, 1920x1080 gives 1.7778, which
        // becomes 1778 to 1000.
        val ratio = width * (if (pixelRatio > 0f) pixelRatio else 1f) / height
        return when {
            ratio >= PIP_MAX_NUM.toFloat() / PIP_MAX_DEN -> PIP_MAX_NUM to PIP_MAX_DEN
            // Tall frames are capped at the inverse ratio, 100:239.
            ratio <= PIP_MAX_DEN.toFloat() / PIP_MAX_NUM -> PIP_MAX_DEN to PIP_MAX_NUM
            else -> (ratio * 1000).roundToInt() to 1000
        }
    }

    // --- Misc small formatters -----------------------------------------------------

    fun formatClock(ms: Long): String {
        // A negative ms shows as 0:00. For example, 3725000 gives 1:02:05; Locale.ROOT keeps the
        // digits ASCII.
        val total = ms.coerceAtLeast(0L) / 1_000
        val h = total / 3_600
        val m = (total % 3_600) / 60
        val s = total % 60
        return if (h > 0L) String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.ROOT, "%d:%02d", m, s)
    }

    /**
     * Adds an `r=` query marker to HLS urls so the player treats them as a fresh
     * playlist; non-HLS urls stay untouched.
     */
    fun verseStreamUrl(url: String, nonce: Long): String {
        // The check matches ".m3u8" anywhere in the url, including inside a query.
        if (!url.contains(".m3u8", ignoreCase = true)) return url
        // Chooses & when a query already exists, so it is kept. For example, "a.m3u8" with nonce 7
        // gives "a.m3u8?r=7".
        val separator = if ('?' in url) '&' else '?'
        return url + separator + "r=" + nonce
    }

    // --- Reachability --------------------------------------------------------------

    enum class NetState { OK, NO_NETWORK, NO_INTERNET, CAPTIVE_PORTAL }

    /**
     * The captive portal is checked before validation, so an unvalidated network behind a portal
     * reports CAPTIVE_PORTAL rather than NO_INTERNET.
     */
    fun netState(hasNetwork: Boolean, captivePortal: Boolean, validated: Boolean): NetState = when {
        !hasNetwork -> NetState.NO_NETWORK
        captivePortal -> NetState.CAPTIVE_PORTAL
        !validated -> NetState.NO_INTERNET
        else -> NetState.OK
    }

    // --- Sleep timer ---------------------------------------------------------------

    fun sleepMinutesLeft(endsAt: Long, now: Long): Int? =
        if (endsAt > 0L && endsAt > now) ceil((endsAt - now) / 60_000.0).toInt() else null

    // --- Catch-up engine -----------------------------------------------------------

    /** Slows to 0.96x below [ENGINE_BUILD_BELOW_MS] of buffer and returns to 1.0x from
     *  [ENGINE_BUILD_UNTIL_MS]; in between the current speed [huidig] is kept. */
    fun engineSpeed(voorraadMs: Long, huidig: Float): Float = when {
        // The 75 s to 85 s band is a hysteresis gap: inside it the current speed is kept, so the
        // rate does not flip on every small change in buffer.
        voorraadMs < ENGINE_BUILD_BELOW_MS -> 0.96f
        voorraadMs >= ENGINE_BUILD_UNTIL_MS -> 1.0f
        else -> huidig
    }

    fun isBehindLive(behindMs: Long): Boolean = behindMs > LIVE_BEHIND_THRESHOLD_MS

    fun shouldSnapToLive(isLive: Boolean, pausedAt: Long, now: Long): Boolean =
        isLive && pausedAt > 0L && now - pausedAt > LIVE_SNAP_AFTER_PAUSE_MS

    // --- Cast ----------------------------------------------------------------------

    /**
     * Without a session of its own, wait while a cast session is connecting or connected.
     */
    fun shouldWaitForCast(hasSession: Boolean, castConnectingOrConnected: Boolean): Boolean =
        !hasSession && castConnectingOrConnected

    // --- Touch ---------------------------------------------------------------------

    /**
     * -1 for a tap in the left 35% of [width], 1 for one in the right 35%, else 0.
     */
    fun tapSide(x: Float, width: Int): Int {
        if (width <= 0) return 0
        return when {
            // A tap exactly at 35% or 65% of the width counts as the middle.
            x < 0.35f * width -> -1
            x > 0.65f * width -> 1
            else -> 0
        }
    }
}
