package com.welvivel.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Eenduidige getal-/tijdnotatie met Nederlandse komma
 *  (String.format met Locale.US + punt→komma). */
object StreamFmt {

    /** Wandklok-tijdstip (epoch-ms) als korte stempel ("dd-MM HH:mm"). */
    fun datumTijd(wallMs: Long): String =
        SimpleDateFormat("dd-MM HH:mm", Locale.US).format(Date(wallMs))

    /** Verstreken tijd: onder 1 min in seconden ("42,3 s"), anders compact ("23m54s"/"5u49m"). */
    fun seconden(ms: Long): String =
        if (ms < 60_000L) fmt1(ms / 1000.0) + " s" else duur(ms)

    /** Verstreken tijd compact ("23m54s", "1u05m", "42 s"). */
    fun duur(ms: Long): String {
        // Integer division drops the remainder. For example, 3_599_999 ms gives 3599 s, which
        // formats as "59m59s".
        val s = ms / 1000
        val u = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return when {
            // From one hour upward the seconds are dropped. For example, 20_940_000 ms gives
            // "5u49m".
            u > 0 -> String.format(Locale.US, "%du%02dm", u, m)
            m > 0 -> String.format(Locale.US, "%dm%02ds", m, sec)
            else -> "$sec s"
        }
    }

    /** Grootte in kB, MB of GB (1024-basis). */
    fun mb(bytes: Long): String {
        val kb = 1024L
        val mb = kb * 1024
        val gb = mb * 1024
        return when {
            // Below 1 MB the kB value is truncated, not rounded. For example, 1536 bytes gives "1
            // kB" and 1023 bytes gives "0 kB".
            bytes >= gb -> fmt1(bytes / 1024.0 / 1024 / 1024) + " GB"
            bytes >= mb -> fmt1(bytes / 1024.0 / 1024) + " MB"
            else -> "${bytes / kb} kB"
        }
    }

    /** Bitrate ("7,0 Mbps" of "800 kbps"). */
    fun mbps(bps: Long): String =
        if (bps >= 1_000_000) fmt1(bps / 1_000_000.0) + " Mbps" else "${bps / 1000} kbps"

    /** Groei "nu−start"; zonder start of bij een lagere waarde dan start: de huidige waarde. */
    fun toename(nu: Int, start: Int?): Int = if (start != null && nu >= start) nu - start else nu

    /** Tekst tussen dubbele quotes. */
    fun tussenQuotes(tekst: String): String = "\"$tekst\""

    /**
     * Locale.US always yields a '.' separator, which is then swapped for a comma. For example, 7.0
     * gives "7,0".
     */
    private fun fmt1(v: Double): String = String.format(Locale.US, "%.1f", v).replace('.', ',')
}
