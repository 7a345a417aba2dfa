package com.welvivel.app

import android.content.Context
import java.io.File

/**
 * Het levensteken van de tv-app: een klein bestand (`<filesDir>/logs/alive.txt`)
 * dat de app bijwerkt terwijl hij draait, met het tijdstip en de sessie.
 */
object LifeSign {

    private const val DIR = "logs"
    private const val FILE = "alive.txt"

    fun bestand(context: Context): File = File(File(context.filesDir, DIR), FILE)

    /**
     * Werk het levensteken bij. Mag falen zonder dat dat ertoe doet: dit mag nooit
     * de app laten vastlopen omdat een bestandje niet geschreven kon worden.
     */
    fun touch(context: Context, sessionId: String, nuMs: Long = System.currentTimeMillis()) {
        try {
            val f = bestand(context)
            f.parentFile?.mkdirs()
            // writeText replaces the whole file, so only the latest "ms|session" pair survives,
            // e.g. "1234|s1".
            f.writeText("$nuMs|$sessionId")
        } catch (_: Throwable) {
            // Niet kunnen registreren is geen reden om te crashen.
        }
    }

    /** Het laatste levensteken, of null als er nog geen is. */
    fun read(context: Context): Pair<Long, String>? {
        return try {
            val f = bestand(context)
            if (f.exists()) parse(f.readText()) else null
        } catch (_: Throwable) {
            null
        }
    }

    /** Ontleed de inhoud `ms|sessie`; null bij een onbruikbaar tijdstip. */
    fun parse(tekst: String): Pair<Long, String>? {
        val scheiding = tekst.indexOf('|')
        // -1 means there is no separator at all, and 0 means the timestamp before it is empty.
        if (scheiding <= 0) return null
        val ms = tekst.substring(0, scheiding).trim().toLongOrNull() ?: return null
        // A zero or negative timestamp is treated like a non-numeric one.
        if (ms <= 0) return null
        val sessie = tekst.substring(scheiding + 1).trim()
        return ms to sessie
    }

    /**
     * Eén regel met het laatste levensteken, de sessie en hoe lang dat voor deze
     * start was.
     */
    fun beschrijving(levenstekenMs: Long, sessie: String, nuMs: Long): String {
        // Clamped so a clock that went backwards never gives a negative gap: sign at 5000 and now
        // at 3000 gives 0.
        val gat = (nuMs - levenstekenMs).coerceAtLeast(0)
        // An empty session adds nothing, so the line still reads cleanly.
        val wie = if (sessie.isBlank()) "" else " (sessie $sessie)"
        return "laatste levensteken ${StreamFmt.datumTijd(levenstekenMs)}$wie · " +
            "${StreamFmt.duur(gat)} voor deze start"
    }
}
