/*
 * Sends a blocking HTTP GET to base/status?id=… and reports whether the cloud relay answers 200.
 */
package com.welvivel.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Het cloud-relais: alleen de bereikbaarheidstest. */
object CastCloud {
    /** Blokkerend: antwoordt het cloud-relais op [base] voor stream [id] met 200? */
    fun probe(base: String, id: String): Boolean = try {
        val conn = URL(base.trimEnd('/') + "/status?id=" + URLEncoder.encode(id, "UTF-8"))
            .openConnection() as HttpURLConnection
        conn.connectTimeout = 5_000
        conn.readTimeout = 5_000
        try { conn.responseCode == 200 } finally { conn.disconnect() }
    } catch (e: Throwable) {
        false
    }
}
