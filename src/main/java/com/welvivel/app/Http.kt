/*
 * Performs blocking HTTP GETs with fixed timeouts, following redirects by hand in a loop. Each
 * pass opens a connection and either moves to the Location of a 3xx response or returns the final
 * URL with the UTF-8 body. HttpDetail separately tells which status codes mean a refused stream.
 */
package com.welvivel.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/*
 * Eenvoudige blokkerende GET's voor playlists, de Xtream-API en de gids. Stuurt de
 * [USER_AGENT] mee, volgt redirects zelf (ook http <-> https) en gooit bij een status buiten
 * 2xx een IOException("HTTP nnn"), het formaat dat ListErrors.httpCode leest. Trage of lege
 * antwoorden komen via [NetLog] in het logboek.
 */

private const val CONNECT_TIMEOUT_MS = 15_000
private const val READ_TIMEOUT_MS = 30_000
/**
 * After five followed hops, a further 3xx response falls through to the status check and is thrown
 * as "HTTP 3xx".
 */
private const val MAX_REDIRECTS = 5

/** De body achter [url] als tekst. */
fun httpGet(url: String): String = fetch(url).second

/** De uiteindelijke URL (na redirects) en de body; de URL is nodig voor relatieve playlist-regels. */
fun httpGetPlaylist(url: String): Pair<String, String> = fetch(url)

private fun fetch(startUrl: String): Pair<String, String> {
    val started = System.nanoTime()
    var url = startUrl
    var hops = 0
    while (true) {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            // HttpURLConnection does not follow a redirect to another protocol, so hops are
            // followed here.
            instanceFollowRedirects = false
            setRequestProperty("User-Agent", USER_AGENT)
            setRequestProperty("Accept", "*/*")
        }
        try {
            val code = conn.responseCode
            if (code in 300..399 && hops < MAX_REDIRECTS) {
                val loc = conn.getHeaderField("Location")
                // A 3xx response without a Location header is treated as a failure by the status
                // check below.
                if (loc != null) {
                    hops++
                    url = URL(URL(url), loc).toString()
                    continue
                }
            }
            if (code !in 200..299) throw IOException("HTTP $code")
            val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // The time covers all hops, measured from the first request.
            val ms = (System.nanoTime() - started) / 1_000_000
            NetLog.regel(ms, body.length, AppLog.sanitizeUrl(url))?.let { AppLog.w("Net", it) }
            return url to body
        } finally {
            // Runs on every path out of the try, including continue and throw, so each hop's
            // connection is released.
            conn.disconnect()
        }
    }
}

/** Betekenis van HTTP-statuscodes van IPTV-servers. */
object HttpDetail {
    /** Weigering: de server weigert de stream (403, of 458 van IPTV-panelen). */
    fun isWeigering(code: Int): Boolean = code == 403 || code == 458
}
