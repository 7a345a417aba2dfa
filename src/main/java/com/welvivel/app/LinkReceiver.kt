package com.welvivel.app

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * Receiver for a link from a smartphone: the TV serves a small page, the phone
 * sends the playlist URL.
 *
 * A home-made tiny HTTP server on top of java.net.ServerSocket.
 *
 * The token is inside the page path: other paths get 404. GET on the correct
 * path returns the form, POST sends the link. Only a single link is accepted;
 * after it the server closes.
 */
class LinkReceiver(
    private val port: Int,
    private val token: String,
    private val page: String,            // HTML of the form
    private val okPage: String,          // HTML "saved"
    private val badPage: String,         // HTML with the error text
    private val onLink: (String) -> Unit,
    private val onStopped: (String?) -> Unit,  // called once: null means quiet, otherwise the error class
) {
    /**
     * Set on the worker thread and closed from stop() on another thread.
     */
    @Volatile
    private var server: ServerSocket? = null
    @Volatile
    private var stopped = false

    /** Starts the background receiving thread; it closes itself after the first link. */
    fun start() {
        thread(name = "link-receiver") {
            try {
                val s = ServerSocket(port)
                server = s
                // stop() came before the socket was stored: close it, so the loop below ends.
                if (stopped) s.close()
                while (!s.isClosed) {
                    // accept() throws once stop() closes the socket, which ends the loop quietly
                    // with onStopped(null).
                    val client = try { s.accept() } catch (_: Throwable) { break }
                    if (!handle(client)) break
                }
                onStopped(null)
            } catch (t: Throwable) {
                // Reached when ServerSocket(port) fails, for example when the port is busy; the
                // exception's simple class name is passed on.
                onStopped(t.javaClass.simpleName)
            }
        }
    }

    /** Close the server early. */
    fun stop() {
        stopped = true
        try { server?.close() } catch (_: Throwable) {}
    }

    /** @return false: the link was accepted and the server stopped; otherwise true: keep listening. */
    private fun handle(client: Socket): Boolean {
        try {
            // Limits each read to 6 seconds so a silent client cannot hold up the single accept
            // loop; the timeout ends up in the catch below.
            client.soTimeout = 6000
            val input = BufferedReader(InputStreamReader(client.getInputStream(), Charsets.UTF_8))
            val requestLine = input.readLine() ?: return true
            val parts = requestLine.split(' ')
            if (parts.size < 2) return true
            val method = parts[0].uppercase()
            // The query string is dropped, so "/token?x=1" still matches the token path.
            val path = parts[1].substringBefore('?')

            // Headers: body length and type for POST.
            var contentLength = 0
            var contentType: String? = null
            while (true) {
                val h = input.readLine() ?: break
                if (h.isEmpty()) break
                val lower = h.lowercase()
                if (lower.startsWith("content-length:")) {
                    // An unparsable length becomes 0, which means no body is read.
                    contentLength = h.substringAfter(':').trim().toIntOrNull() ?: 0
                }
                if (lower.startsWith("content-type:")) {
                    contentType = h.substringAfter(':').trim()
                }
            }
            // The body is read only when Content-Length is between 1 and 8192; anything else gives
            // null. The buffer is sized in chars, while the header counts bytes.
            val body = if (contentLength in 1..8192) {
                CharArray(contentLength).let { buf ->
                    var read = 0
                    while (read < buf.size) {
                        val n = input.read(buf, read, buf.size - read)
                        if (n <= 0) break
                        read += n
                    }
                    String(buf, 0, read)
                }
            } else null

            // The token is checked only after the request is fully read. A wrong path gets a 404
            // page, but the server keeps listening.
            if (path != "/$token" && path != "/$token/") {
                respond(client, "<html><body style=\"font-family:sans-serif\">404</body></html>")
                return true
            }

            return when (method) {
                "GET" -> { respond(client, page); true }
                "POST" -> {
                    val link = LinkReceiveText.extract(body, contentType)
                    if (link == null) {
                        respond(client, badPage)
                        true
                    } else {
                        respond(client, okPage)
                        // Closing the server socket before calling onLink frees the port first.
                        // Returning false also ends the accept loop, so no second link is taken.
                        stop()
                        onLink(link)
                        false
                    }
                }
                else -> {
                    respond(client, "<html><body style=\"font-family:sans-serif\">405</body></html>")
                    true
                }
            }
        } catch (_: Throwable) {
            // A failure on one client never stops the server; it goes on to the next connection.
            return true
        } finally {
            try { client.close() } catch (_: Throwable) {}
        }
    }

    private fun respond(client: Socket, html: String) {
        try {
            val body = html.toByteArray(Charsets.UTF_8)
            val headers = buildString {
                // The status is always 200, including for the 404 and 405 pages; the code appears
                // only in the HTML.
                append("HTTP/1.1 200 OK\r\n")
                append("Content-Type: text/html; charset=utf-8\r\n")
                append("Content-Length: ").append(body.size).append("\r\n")
                append("Cache-Control: no-store\r\nConnection: close\r\n\r\n")
            }
            client.getOutputStream().apply {
                write(headers.toByteArray(Charsets.UTF_8))
                write(body)
                flush()
            }
        } catch (_: Throwable) {}
    }
}
