/*
 * Performs the live engine's HTTP requests with HttpURLConnection and times each one with the
 * injected clock. Every connection sits in a synchronized set from connect until the finally block
 * of request, so abortAll can disconnect whatever is in flight. setOpener may change the route at
 * any time; the change only affects connections opened later.
 */
package com.welvivel.app

import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.util.Collections

/**
 * De HTTP van de live-motor ([LiveEngine.Http]). Elke verbinding gaat via de opener van het
 * gekoppelde netwerk ([setOpener]; null = de standaardroute), zodat [abortAll] bij een
 * netwerkwissel alles kan afbreken. Tijden worden met [clock] gemeten.
 */
class LiveHttpImpl(private val clock: () -> Long) : LiveEngine.Http {

    /**
     * Volatile, so an opener set from another thread is seen by the next connect.
     */
    @Volatile private var opener: ((URL) -> URLConnection)? = null
    private val open = Collections.synchronizedSet(HashSet<HttpURLConnection>())

    fun setOpener(opener: ((URL) -> URLConnection)?) { this.opener = opener }

    private fun connect(url: String, follow: Boolean): HttpURLConnection {
        val u = URL(url)
        val c = (opener?.invoke(u) ?: u.openConnection()) as HttpURLConnection
        c.instanceFollowRedirects = follow
        c.connectTimeout = 10_000
        c.readTimeout = 20_000
        c.setRequestProperty("User-Agent", USER_AGENT)
        open.add(c)
        return c
    }

    /** Volgt geen omleidingen: de motor krijgt de Location terug. */
    override fun get(url: String, maxBytes: Int): LiveEngine.Resp = request(url, follow = false) { input ->
        val body = readCapped(input, maxBytes)
        body to body.size.toLong()
    }

    /** Volgt omleidingen zelf (segmenten); schrijft de body rechtstreeks naar [out]. */
    override fun download(url: String, out: File): LiveEngine.Resp = request(url, follow = true) { input ->
        null to out.outputStream().use { input.copyTo(it) }
    }

    private fun request(url: String, follow: Boolean, read: (InputStream) -> Pair<ByteArray?, Long>): LiveEngine.Resp {
        val t = clock()
        var c: HttpURLConnection? = null
        return try {
            c = connect(url, follow)
            val code = c.responseCode
            // Only 2xx responses read a body. Any other status returns no body and 0 bytes but
            // keeps its code and Location header, which is how get hands a redirect back to the
            // engine.
            val (body, bytes) = if (code in 200..299) c.inputStream.use(read) else null to 0L
            LiveEngine.Resp(code, c.getHeaderField("Location"), body, bytes, clock() - t)
        } catch (e: Exception) {
            // Any exception, including one raised because abortAll disconnected the connection,
            // becomes status 0 with the exception's class name and the elapsed time.
            LiveEngine.Resp(0, null, null, 0L, clock() - t, e.javaClass.simpleName)
        } finally {
            // The connection leaves the set before it is disconnected, so abortAll never sees a
            // connection that is already finished.
            c?.let { open.remove(it); it.disconnect() }
        }
    }

    private fun readCapped(input: InputStream, maxBytes: Int): ByteArray {
        val buf = ByteArray(maxBytes)
        var n = 0
        // Reads until the buffer holds maxBytes or the stream ends, so a longer body is cut off; a
        // 5000-byte body with maxBytes 4096 returns 4096 bytes.
        while (n < maxBytes) {
            val r = input.read(buf, n, maxBytes - n)
            if (r < 0) break
            n += r
        }
        return buf.copyOf(n)
    }

    override fun abortAll() {
        // The set is copied and cleared under its own lock, and the connections are disconnected
        // outside it; one failing disconnect does not stop the rest.
        val all = synchronized(open) { open.toList().also { open.clear() } }
        all.forEach { runCatching { it.disconnect() } }
    }
}
