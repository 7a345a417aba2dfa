// Stand-in for the licence server (License.UNLOCK_API: /start, /claim, /restore) on 127.0.0.1; it refuses every unlock.
package com.welvivel.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONObject

/**
 * The app's three licence calls, answered as the real server answers a device that has not paid:
 * /start gives the payment page (with no way to pay), /claim says "not unlocked", /restore refuses.
 * Requests without the device code (8 characters) or purchase code (12) get a 400.
 * Point the app at it with the system property `welvivel.unlock_api` = [base].
 */
class LicenceStub(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port
    val base: String get() = "http://127.0.0.1:$port"
    /** Paths asked, in order, so a run can see which calls the app made. */
    val asked: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    init { server.createContext("/") { handle(it) } }

    fun start() = server.start()
    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val path = ex.requestURI.rawPath
        asked += path
        val code = q["code"].orEmpty()
        val (status, type, body) = when {
            code.length != 8 && path in setOf("/start", "/claim", "/restore") -> Triple(400, "text/plain", "code missing")
            path == "/start" -> Triple(200, "text/html; charset=utf-8",
                "<!doctype html><html><body><h1>WelviVel</h1><p>Device $code</p><p>Payments are not taken here.</p></body></html>")
            path == "/claim" -> Triple(200, "application/json", JSONObject().put("unlocked", false).toString())
            path == "/restore" -> if (q["purchase"].orEmpty().length != 12) Triple(400, "text/plain", "purchase missing")
                else Triple(200, "application/json", JSONObject().put("ok", false).put("reason", "onbekend").toString())
            else -> Triple(404, "text/plain", "not found")
        }
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
        ex.close()
    }
}
