package com.welvivel.app

import kotlin.math.ceil

object SleepTimerLogic {

    enum class Mode {
        MINUTES,
        PROGRAM_END,
        /** Stop aan het eind van het huidige item. */
        ITEM_END;

        companion object {
            /**
             * Returns null for a null or unknown name.
             */
            fun parse(name: String?): Mode? =
                entries.firstOrNull { it.name == name }
        }
    }

    /** Marge na het programma-einde voordat de timer afloopt. */
    const val PROGRAM_END_MARGIN_MS = 60_000L

    /**
     * Een programma dat nu uitzendt maar nog meer dan een halve dag loopt,
     * geldt niet als bruikbaar eindpunt.
     */
    const val MAX_PROGRAM_LEFT_MS = 12L * 60 * 60 * 1000

    /** Waarde voor een onbekende duur (zoals `C.TIME_UNSET`). */
    private const val TIME_UNSET = -9223372036854775807L

    /** De gangbare keuzes. */
    val MINUTE_CHOICES = listOf(15, 30, 60, 90)

    /** Het video-volume gaat de laatste minuut rustig naar 0. */
    const val FADE_MS = 60_000L

    /** Absolute eindtijd, niet een aftellend cijfer. */
    fun endsAt(now: Long, minutes: Int): Long =
        now + minutes.coerceAtLeast(0) * 60_000L

    /**
     * Clamped to 0, so a past end time gives 0 instead of a negative value.
     */
    fun remainingMs(endsAt: Long, now: Long): Long =
        (endsAt - now).coerceAtLeast(0L)

    /**
     * Resterende kijktijd = `(durationMs - positionMs) / speed`: op 2x is de rest van de kijktijd
     * de helft van de resterende duur. `null` als de duur níét bekend is — een live-
     * stream heeft geen (stabiele) `durationMs` (`= C.TIME_UNSET`, 0 of negatief); dan is er ook
     * geen "resterende speeltijd" voor een ITEM_END-timer om op te wachten.
     */
    fun itemRemainingMs(durationMs: Long, positionMs: Long, speed: Float = 1f): Long? {
        // An unknown or non-positive duration, such as a live stream's, has no end to wait for.
        if (durationMs == TIME_UNSET || durationMs <= 0L) return null
        // A negative position counts as 0, and a position past the duration leaves 0. Example:
        // 600000 duration at position 300000 leaves 300000.
        val playedRemaining = (durationMs - positionMs.coerceAtLeast(0L)).coerceAtLeast(0L)
        // A zero or negative speed counts as 1, to avoid dividing by zero. Example: 300000 left at
        // 2x gives 150000.
        return (playedRemaining / if (speed > 0f) speed else 1f).toLong()
    }

    /**
     * Resterende tijd tot het eind van een EPG-programma plus [marginMs], of `null`
     * als er geen bruikbaar eindpunt is: ongeldige EPG-tijden, of het programma
     * loopt nu niet.
     *
     * Met [MAX_PROGRAM_LEFT_MS] als plafond is een programma met meer dan twaalf uur
     * resterend ook geen bruikbaar eindpunt.
     */
    fun programEndDelayMs(
        startEpochSec: Long,
        endEpochSec: Long,
        nowMs: Long,
        marginMs: Long = PROGRAM_END_MARGIN_MS,
    ): Long? {
        // A start of 0 or less, or an end not after the start, is treated as invalid EPG data.
        if (startEpochSec <= 0L || endEpochSec <= startEpochSec) return null
        // EPG times are in seconds and now is in ms, so an end of 1000 s becomes 1000000 ms.
        val endsAt = endEpochSec * 1000L
        if (nowMs < startEpochSec * 1000L || nowMs >= endsAt) return null
        if (endsAt - nowMs > MAX_PROGRAM_LEFT_MS) return null
        return (endsAt - nowMs) + marginMs.coerceAtLeast(0L)
    }

    /**
     * Video-volume voor een gegeven restant: vol tot de laatste [fadeMs], dan
     * kwadratisch naar 0.
     */
    fun fadeVolume(remainingMs: Long, fadeMs: Long = FADE_MS): Float = when {
        // A fadeMs of 0 or less turns fading off.
        fadeMs <= 0L || remainingMs >= fadeMs -> 1f
        remainingMs <= 0L -> 0f
        else -> {
            // Example: 30 s left of a 60 s fade gives 0.5 squared, so volume 0.25.
            val f = remainingMs.toFloat() / fadeMs
            (f * f).coerceIn(0f, 1f)
        }
    }

    /** Staan we al in het aftel-venster van het scherm? */
    fun inCountdown(remainingMs: Long, fadeMs: Long = FADE_MS): Boolean =
        remainingMs in 1..fadeMs

    /** Getallen voor het scherm, naar boven afgerond. */
    fun minutesLeft(remainingMs: Long): Int =
        if (remainingMs <= 0L) 0 else ceil(remainingMs / 60_000.0).toInt()

    fun secondsLeft(remainingMs: Long): Int =
        if (remainingMs <= 0L) 0 else ceil(remainingMs / 1_000.0).toInt()

    /** Hoe vaak we het scherm bijwerken: vaak genoeg voor een soepele aftelling, zelden genoeg voor niets. */
    fun nextTickMs(remainingMs: Long, fadeMs: Long = FADE_MS): Long = when {
        // Outside the window, wait until it starts, clamped to 1–15 s. Example: 70 s left with a
        // 60 s fade waits 10 s. Inside the window, tick every 500 ms.
        remainingMs > fadeMs + 1_000L -> (remainingMs - fadeMs).coerceIn(1_000L, 15_000L)
        else -> 500L
    }

    /** Minuten voor de Cast-ontvanger: naar boven afgerond, minimaal 1; `null` als de timer af is. */
    fun castMinutes(remainingMs: Long): Int? =
        if (remainingMs <= 0L) null else minutesLeft(remainingMs).coerceAtLeast(1)
}
