package com.welvivel.app

import android.content.Context
import java.io.File

/**
 * Persistente opslag van afgesloten stream-diagnoses als tekstblokken.
 *
 * Begrensd: als het bestand boven [MAX_CHARS] uitkomt, wordt het afgekapt met behoud
 * van het recentste deel. Bestand in `filesDir/logs/`.
 */
object StreamHistory {

    private const val DIR = "logs"
    private const val FILE = "stream_sessions.txt"
    private const val MAX_CHARS = 80_000

    /**
     * One lock guards append, read and clear, so read never sees a write from this process halfway
     * through.
     */
    private val lock = Any()

    fun file(context: Context): File =
        File(File(context.filesDir, DIR), FILE)

    /** Voeg een afgesloten-sessie-tekstblok toe; trunceert zo nodig het oudste deel. */
    fun append(context: Context, tekst: String) {
        runCatching {
            synchronized(lock) {
                val f = file(context)
                f.parentFile?.mkdirs()
                // Each append rereads the whole file. The new total is the old text plus the block
                // plus a newline.
                var totaal = (if (f.exists()) f.readText() else "") + tekst + "\n"
                if (totaal.length > MAX_CHARS) {
                    // Knip af tot aan de eerste sessie-scheiding in de tweede helft.
                    val cut = totaal.indexOf("\n===== ", startIndex = totaal.length / 2)
                    // cut + 1 skips the newline, so the text starts with "=====". With no header
                    // in the second half, the last MAX_CHARS / 2 = 40_000 characters are kept,
                    // possibly starting mid-block.
                    totaal = if (cut > 0) totaal.substring(cut + 1) else totaal.takeLast(MAX_CHARS / 2)
                }
                f.writeText(totaal)
            }
        }.onFailure { AppLog.w("Stream", "Rapport bewaren mislukt: ${it.javaClass.simpleName}") }
    }

    /** Hele opgeslagen geschiedenis (kan leeg). */
    fun read(context: Context): String =
        runCatching { synchronized(lock) { val f = file(context); if (f.exists()) f.readText() else "" } }
            .getOrDefault("")

    /** Wis alle opgeslagen rapporten. */
    fun clear(context: Context) {
        // Failures are ignored without any log line, and a missing file is left as it is.
        runCatching { synchronized(lock) { file(context).let { if (it.exists()) it.delete() } } }
    }

    /**
     * Knip de opgeslagen tekst in afzonderlijke sessie-blokken. Een blok begint bij een
     * regel die met `=====` begint en een `#` bevat; lege regels vallen weg.
     */
    fun blokken(tekst: String): List<String> {
        val out = ArrayList<String>()
        val cur = ArrayList<String>()
        for (regel in tekst.lines()) {
            // A header line must start with "=====" and contain "#". Lines before the first header
            // form a block of their own.
            if (regel.startsWith("=====") && regel.contains("#")) {
                if (cur.isNotEmpty()) out.add(cur.joinToString("\n"))
                cur.clear()
            }
            // Blank lines are dropped, so no block contains an empty line.
            if (regel.isNotBlank()) cur.add(regel)
        }
        if (cur.isNotEmpty()) out.add(cur.joinToString("\n"))
        return out
    }
}
