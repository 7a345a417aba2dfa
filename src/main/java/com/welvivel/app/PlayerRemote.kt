package com.welvivel.app

import java.util.Locale

/**
 * Remote-to-action policy for the player, plus small pure helpers
 * (numeric channel input, fast-seek accumulation, track naming). No
 * Android framework access beyond `java.util.Locale`, so the decision
 * table and the helpers run on a plain JVM.
 *
 * The Activity maps a key code to an [Action] in one place, then
 * executes it. Conditional bindings are resolved here from the snapshot
 * in [State], so callers don't have to re-derive the rules.
 */
object PlayerRemote {

    /** What [map] decided. */
    enum class Action {

        /** Not handled here: forward the event to super. */
        PASS,

        /** Reveal the player controls. */
        SHOW_CONTROLS,

        /** Open the channel-list overlay. */
        CHANNEL_LIST,

        /** Open the info overlay. */
        INFO,

        /** Zap to the next / previous channel. */
        ZAP_NEXT,
        ZAP_PREV,

        /** Return to the last watched channel. */
        LAST_CHANNEL,

        /** Fast-seek backward / forward. */
        SEEK_BACK,
        SEEK_FORWARD,

        /** Transport toggle. */
        PLAY_PAUSE,

        /** Resume playback. */
        PLAY,

        /** Pause playback. */
        PAUSE,

        /** Digit for numeric channel input. */
        DIGIT,

        /** Handled, but deliberately a no-op in the current state. */
        CONSUME,
    }

    /** Player state snapshot that [map] decides on. */
    data class State(
        val live: Boolean,

        /** Live source that can be rewound. */
        val liveRewind: Boolean = false,

        val controlsVisible: Boolean,
        val overlayOpen: Boolean,

        /** Whether channel zapping is available. */
        val canZap: Boolean,
    )

    // ---------------------------------------------------------------------
    // Android KeyEvent key codes, kept as raw values so this object stays
    // free of framework classes.
    // ---------------------------------------------------------------------
    const val KEY_MEDIA_PREVIOUS = 88
    const val KEY_MEDIA_NEXT = 87
    const val KEY_MEDIA_PLAY = 126
    const val KEY_MEDIA_PAUSE = 127
    const val KEY_MEDIA_PLAY_PAUSE = 85
    const val KEY_MEDIA_STOP = 86
    const val KEY_MEDIA_FAST_FORWARD = 90
    const val KEY_MEDIA_REWIND = 89
    const val KEY_DPAD_CENTER = 23
    const val KEY_ENTER = 66
    const val KEY_NUMPAD_ENTER = 160
    const val KEY_INFO = 165
    const val KEY_CHANNEL_UP = 166
    const val KEY_CHANNEL_DOWN = 167
    const val KEY_DPAD_UP = 19
    const val KEY_DPAD_DOWN = 20
    const val KEY_DPAD_LEFT = 21
    const val KEY_DPAD_RIGHT = 22
    const val KEY_GUIDE = 172
    const val KEY_MENU = 82
    const val KEY_LAST_CHANNEL = 229
    /**
     * The main-row and numpad digit codes are each contiguous, so digitOf can subtract the first
     * code of each range.
     */
    const val KEY_0 = 7
    const val KEY_9 = 16
    const val KEY_NUMPAD_0 = 144
    const val KEY_NUMPAD_9 = 153

    const val PAUSED_CARD_MS = 30_000L

    /**
     * The decision table. Channel and transport keys are decided first,
     * even while an overlay is open; every other key passes to super while
     * an overlay is open. Keys not listed here (MEDIA_STOP included) pass.
     */
    fun map(keyCode: Int, s: State): Action {

        // --- Channel keys: only zap on a live source that can zap. ---
        if (keyCode == KEY_CHANNEL_UP) {

            // Channel keys are always claimed, even when they do nothing, so they never reach
            // super.
            return if (s.live && s.canZap)
                Action.ZAP_NEXT
            else
                Action.CONSUME
        }
        if (keyCode == KEY_CHANNEL_DOWN) {

            return if (s.live && s.canZap) Action.ZAP_PREV
            else Action.CONSUME
        }

        // --- Transport keys, decided regardless of open overlays. ---
        val transportAction: Action = when (keyCode) {
            KEY_MEDIA_PLAY_PAUSE -> Action.PLAY_PAUSE
            // Like the channel keys, last channel needs a live source that can zap.
            KEY_LAST_CHANNEL -> if (s.live && s.canZap) Action.LAST_CHANNEL else Action.CONSUME
            KEY_MEDIA_PLAY -> Action.PLAY
            KEY_MEDIA_PAUSE -> Action.PAUSE
            // Unlike CHANNEL_UP/DOWN, the media next/previous keys zap without requiring a live
            // source.
            KEY_MEDIA_PREVIOUS -> if (s.canZap) Action.ZAP_PREV else Action.CONSUME
            KEY_MEDIA_NEXT -> if (s.canZap) Action.ZAP_NEXT else Action.CONSUME
            // A live source without rewind cannot seek, so the key is swallowed. VOD and
            // rewindable live sources seek.
            KEY_MEDIA_FAST_FORWARD -> if (s.live && !s.liveRewind) Action.CONSUME else Action.SEEK_FORWARD
            KEY_MEDIA_REWIND -> if (s.live && !s.liveRewind) Action.CONSUME else Action.SEEK_BACK
            else -> Action.PASS // Not a transport key: decided below.
        }
        // PASS acts as the "not a transport key" marker. Any other verdict, CONSUME included, ends
        // the decision before the overlay check.
        if (transportAction != Action.PASS) {

            // CONSUME returns here too: these keys are ours even when they
            // have nothing to do in the current state.
            return transportAction
        }

        // Past this point an open overlay owns navigation, info and digit keys.
        if (s.overlayOpen) {

            return Action.PASS
        }

        return when (keyCode) {

            KEY_INFO,
            KEY_MENU -> Action.INFO
            KEY_GUIDE -> when {

                s.live && s.canZap -> Action.CHANNEL_LIST
                else -> Action.INFO
            }
            in KEY_0..KEY_9,
            in KEY_NUMPAD_0..KEY_NUMPAD_9 -> when {

                // Digits are left to super when there is nothing to zap to.
                s.live && s.canZap -> Action.DIGIT
                else -> Action.PASS
            }
            // These keys reach this branch only with no overlay open.
            KEY_DPAD_UP,
            KEY_DPAD_DOWN,
            KEY_DPAD_LEFT,
            KEY_DPAD_RIGHT,
            KEY_DPAD_CENTER,
            KEY_ENTER,
            KEY_NUMPAD_ENTER -> when {

                // Visible controls handle their own navigation.
                s.controlsVisible -> Action.PASS

                keyCode == KEY_DPAD_CENTER || keyCode == KEY_ENTER || keyCode == KEY_NUMPAD_ENTER ->
                    if (s.live && s.canZap) Action.CHANNEL_LIST else Action.SHOW_CONTROLS
                keyCode == KEY_DPAD_UP -> if (s.live && s.canZap) Action.ZAP_NEXT else Action.SHOW_CONTROLS
                keyCode == KEY_DPAD_DOWN -> if (s.live && s.canZap) Action.ZAP_PREV else Action.SHOW_CONTROLS
                // On live, LEFT opens the channel list only when zapping is available. DPAD_RIGHT
                // on live falls through to SHOW_CONTROLS.
                keyCode == KEY_DPAD_LEFT -> if (!s.live) Action.SEEK_BACK else if (s.canZap) Action.CHANNEL_LIST else Action.SHOW_CONTROLS

                // DPAD_RIGHT
                !s.live -> Action.SEEK_FORWARD

                else -> Action.SHOW_CONTROLS
            }
            else -> Action.PASS
        }
    }

    // =====================================================================
    // Helpers — pure, JVM-testable.
    // =====================================================================

    /** Digit carried by a numeric key code, or -1 if it isn't one. Main
     *  row and numpad both. */
    fun digitOf(keyCode: Int): Int = when (keyCode) {

        in KEY_0..KEY_9 -> keyCode - KEY_0

        in KEY_NUMPAD_0..KEY_NUMPAD_9 -> keyCode - KEY_NUMPAD_0
        else -> -1
    }

    fun isDigit(keyCode: Int): Boolean = digitOf(keyCode) != -1

    /**
     * Numeric channel input buffer: digits append up to [maxDigits]; the
     * caller commits after [timeoutMs] of silence or on enter, getting a
     * 0-based target index.
     */
    class NumberBuffer(
        private val maxDigits: Int = 4,
        val timeoutMs: Long = 1500,
    ) {

        private val sb = StringBuilder()

        /**
         * Builds a new String on every read.
         */
        val text: String get() = sb.toString()

        val isEmpty: Boolean get() = sb.isEmpty()

        /** Append a digit; returns the new buffer text. A leading zero is
         *  ignored on an empty buffer. Typing past [maxDigits] starts a
         *  fresh number. */
        fun type(digit: Int): String {

            if (digit !in 0..9) return text

            // Leading zeros are never stored, so the text never starts with '0'.
            if (sb.isEmpty() && digit == 0) return text

            // With maxDigits 4, typing 5 after "1234" gives "5", not "12345".
            if (sb.length >= maxDigits)

                sb.setLength(0)
            sb.append(digit)
            return text
        }

        /**
         * Commit the typed number. Returns the 0-based index to tune, or
         * null for an empty or zero entry or an empty list.
         */
        fun commit(listSize: Int): Int? {

            // Null only for an empty buffer, or when maxDigits allows more digits than fit in an
            // Int.
            val n: Int? = sb.toString().toIntOrNull()
            sb.setLength(0) // commit always resets, even on the null verdict

            return targetIndex(n, listSize)
        }

        fun clear() = sb.setLength(0)

        companion object {

            /** 1-based number → 0-based index over [listSize], null when
             *  nothing valid is addressed. Numbers beyond the list clamp to
             *  the last entry. */
            fun targetIndex(number: Int?, listSize: Int): Int? {

                // The number is 1-based, so 0 and negatives address nothing.
                if (number == null || number <= 0 || listSize <= 0) return null

                // For listSize 5: number 3 gives index 2, and number 12 clamps to index 4.
                return minOf(number - 1, listSize - 1)
            }
        }
    }

    /**
     * Fast-seek accumulator: repeated presses in the same direction within
     * [windowMs] of each other add up in steps of [stepMs].
     *
     * The caller passes the current time and performs the seek itself.
     */
    class SeekAccumulator(
        private val stepMs: Long = PlayerLogic.SEEK_STEP_MS,
        private val windowMs: Long = 900,
    ) {

        private var direction = 0
        private var total = 0L
        /**
         * The first press always restarts, because direction 0 never equals ±1; half of
         * Long.MIN_VALUE keeps nowMs - lastAt from overflowing to a negative difference for any
         * non-negative clock.
         */
        private var lastAt = Long.MIN_VALUE / 2

        /** Register one press; returns the accumulated offset so far in
         *  milliseconds (negative for rewind). The total restarts when the
         *  direction flips or the previous press is older than [windowMs]. */
        fun step(dir: Int, nowMs: Long): Long {

            // Any non-negative dir, including 0, counts as forward.
            val d: Int = if (dir < 0) -1 else 1
            // With the defaults (10 s steps, 900 ms window), forward presses at 0, 500 and 1200 ms
            // give 10000, 20000 and 30000. A press at 2200 ms is 1000 ms after the last one, so it
            // restarts at 10000.
            if (d != direction || nowMs - lastAt > windowMs) {
                direction = d
                total = 0
            }
            total += d * stepMs
            lastAt = nowMs
            return total
        }

        /** After the committed seek (or a seek cancel). */
        fun reset() {
            // lastAt is kept; the next press still restarts because direction is back to 0.
            direction = 0
            total = 0
        }
    }

    /** Signed accumulated offset: "+30 s" / "-10 s". */
    fun seekLabel(totalMs: Long): String {

        val sign = if (totalMs < 0) "-" else "+"
        // Integer division truncates toward zero: -1500 gives "-1 s", and 0 or 999 gives "+0 s".
        return "$sign${kotlin.math.abs(totalMs) / 1000} s"
    }

    /** How far the playhead sits behind the live edge: "-" plus [clock]. */
    fun behindLabel(ms: Long): String = "-" + clock(ms)

    /**
     * Clock formatter: negative clamps to zero, sub-hour values render
     * M:SS, hour+ values render H:MM:SS.
     */
    fun clock(ms: Long): String {

        // For example, 65000 gives "1:05" and 3725000 gives "1:02:05".
        val totalSeconds: Long = maxOf(ms, 0) / 1000
        val hours: Long = totalSeconds / 3600
        val minutes: Long = (totalSeconds % 3600) / 60
        val seconds: Long = totalSeconds % 60

        return if (hours > 0)
            // Locale.ROOT keeps ASCII digits whatever the device locale is.
            String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
        else
            String.format(Locale.ROOT, "%d:%02d", minutes, seconds)
    }

    /** Track display name: language (when known) with the track's own
     *  label as a suffix when it adds information, then the channel
     *  layout and the codec, joined with " · ". Returns [fallback] when
     *  nothing is known. */
    fun trackName(
        language: String?,

        /** The track's own label. Rendered as a parenthetical suffix
         *  ("Français (Audiodescription)"); values equal to the language
         *  name or code are dropped. */
        label: String?,

        channels: Int,
        mime: String?,
        appLocale: Locale,
        fallback: String,
    ): String {

        // Holds at most three parts: language, layout and codec.
        val parts = ArrayList<String>(3)
        val lang: String? = languageName(language, appLocale)

        // A label that merely repeats the language adds no info; a real
        // variant label rides as a parenthesized suffix.
        val variant: String? = label?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals(lang, ignoreCase = true) }

        when {

            // The variant has already been checked against the display name. This also drops a
            // label that repeats the raw code, so language "fr" with label "fr" renders as the
            // name alone.
            lang != null && variant != null && !variant.equals(language, ignoreCase = true) -> parts.add("$lang ($variant)")
            lang != null ->
                parts.add(lang)
            // With no usable language, the label stands on its own.
            variant != null -> parts.add(variant)
        }
        channelLayout(channels)?.let(parts::add)
        codecName(mime)?.let(parts::add)
        return if (parts.isEmpty()) fallback else parts.joinToString(" · ")
    }

    /** The language code worth remembering for a selected track: the
     *  trimmed code, or null for blanks and the undetermined codes
     *  (und/mul/zxx). */
    fun rememberableLanguage(code: String?): String? {

        // Whitespace-only input becomes empty after trim and returns null.
        val c = code?.trim()?.ifEmpty { null } ?: return null

        // These checks match the ones in languageName, so a language that has no display name is
        // never remembered.
        if (c.equals("und", true) || c.equals("mul", true) || c.equals("zxx", true)) return null
        return c
    }

    /** Channel-count label: 1→Mono, 2→Stereo, 6→5.1, 8→7.1, else "Nch".
     *  Null for unknown/invalid counts. */
    fun channelLayout(channels: Int): String? = when (channels) {

        1 -> "Mono"
        2 -> "Stereo"
        6 -> "5.1"
        8 -> "7.1"
        else -> if (channels > 0) "${channels}ch" else null
    }

    /** Codec MIME → human-readable codec name. Null when unrecognized. */
    fun codecName(mime: String?): String? = when (mime?.lowercase()) {

        "audio/eac3-joc" -> "Dolby Atmos"
        "audio/eac3" -> "Dolby Digital+"
        "audio/ac3" -> "Dolby Digital"
        "audio/true-hd" -> "Dolby TrueHD"
        "audio/vnd.dts", "audio/vnd.dts.hd" -> "DTS"
        "audio/mp4a-latm" -> "AAC"
        "audio/opus" -> "Opus"
        "audio/mpeg", "audio/mpeg-l2" -> "MP3"
        else -> null
    }

    /** Language code → display name in [appLocale] with its first letter
     *  capitalized, the uppercased code when no name is known, and null
     *  for blank or undetermined codes (und/mul/zxx). */
    fun languageName(code: String?, appLocale: Locale): String? {

        val tag: String = code?.trim()?.ifEmpty { null } ?: return null

        if (tag.equals("und", ignoreCase = true) || tag.equals("mul", ignoreCase = true) ||
            tag.equals("zxx", ignoreCase = true)
        ) return null

        // forLanguageTag expects BCP 47 hyphens, so "pt_BR" becomes "pt-BR". An unrecognized tag
        // gives an empty name or the code back.
        val named: String = Locale.forLanguageTag(tag.replace('_', '-')).getDisplayLanguage(appLocale)

        // The uppercased code covers both unrecognized cases.
        return if (named.isBlank() || named.equals(tag, true)) tag.uppercase(Locale.ROOT)
        else named.replaceFirstChar { if (it.isLowerCase()) it.titlecase(appLocale) else it.toString() }
    }
}
