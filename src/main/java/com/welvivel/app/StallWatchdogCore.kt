package com.welvivel.app

/**
 * Detecteert hangende lussen: meldt een hang zodra er langer dan [drempelMs]
 * geen hartslag ([beat]) is geweest, en een herstel zodra de lus weer loopt.
 */
class StallWatchdogCore(private val drempelMs: Long = DREMPEL_MS) {

    /** Uitkomst van [check]. */
    sealed class Melding {
        /** Lus hangt al [duurMs] lang (meer dan de drempel) zonder hartslag. */
        data class Hang(val duurMs: Long) : Melding()

        /** Lus is weer gaan lopen na een hang van [duurMs]. */
        data class Herstel(val duurMs: Long) : Melding()
    }

    private var gestart = false
    private var laatsteTik = 0L
    private var hangStart = 0L
    private var gemeld = false

    @Synchronized
    fun start(now: Long) {
        gestart = true
        laatsteTik = now
        hangStart = 0L
        gemeld = false
    }

    @Synchronized
    fun beat(now: Long) {
        laatsteTik = now
    }

    /** `null` = niets te melden. Eén melding per hang-episode, niet bij elke tik van dezelfde stand. */
    @Synchronized
    fun check(now: Long): Melding? {
        if (!gestart) return null
        val stil = now - laatsteTik
        // Strictly greater: exactly drempelMs of silence is not yet a hang.
        if (stil > drempelMs) {
            // Only one Hang is reported per episode, however often check runs.
            if (gemeld) return null
            gemeld = true
            // The hang is dated from the last beat before the silence.
            hangStart = laatsteTik
            return Melding.Hang(stil)
        }
        if (gemeld) {
            gemeld = false
            // Recovery length is the first beat after the hang minus the last beat before it.
            // Example: beats at 1000 and 9000 give Herstel(8000).
            return Melding.Herstel((laatsteTik - hangStart).coerceAtLeast(0L))
        }
        return null
    }

    companion object {
        /** Standaarddrempel voor een hang. */
        const val DREMPEL_MS = 5_000L
    }
}
