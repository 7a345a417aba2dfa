/*
 * Serves playlist and segment URIs of the LiveEngines scheme from an in-process live engine, and
 * hands every other URI to the wrapped fallback source. open parses the engine id and name from
 * the URI, then either builds an in-memory playlist stream or opens the segment file for random
 * access, and sets remaining to the number of bytes it may serve. read drains that stream and
 * reports each chunk to the listeners, and close releases it. The useFallback flag, set in open,
 * routes read, getUri, getResponseHeaders and close to the wrapped source.
 */
package com.welvivel.app

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile

/**
 * DataSource die mptv://live/<motor-id>/...-URI's (playlist en segmenten)
 * bedient vanuit een actieve LiveEngine; alle andere URI's gaan naar de
 * meegegeven fallback.
 */
class LiveEngineDataSource(private val fallback: DataSource) : DataSource {

    /**
     * input is set for playlists and raf for segments, and close clears both.
     */
    private var input: InputStream? = null
    private var raf: RandomAccessFile? = null
    private var useFallback = false
    // Listeners worden ook bij de fallback aangemeld.
    private val listeners = mutableListOf<TransferListener>()
    private var uri: Uri? = null
    private var spec: DataSpec? = null
    private var opened = false
    /**
     * These are the bytes still to serve, capped by the DataSpec length; read reports end of input
     * once this reaches zero or below.
     */
    private var remaining = 0L

    override fun addTransferListener(transferListener: TransferListener) {
        listeners.add(transferListener)
        fallback.addTransferListener(transferListener)
    }

    private fun transferInitializing(dataSpec: DataSpec) {
        for (l in listeners) l.onTransferInitializing(this, dataSpec, false)
    }

    private fun transferStarted(dataSpec: DataSpec) {
        spec = dataSpec
        for (l in listeners) l.onTransferStart(this, dataSpec, false)
    }

    private fun bytesTransferred(n: Int) {
        // spec is set only between transferStarted and transferEnded, so bytes read outside an
        // open transfer are not reported.
        val s = spec ?: return
        for (l in listeners) l.onBytesTransferred(this, s, false, n)
    }

    private fun transferEnded() {
        val s = spec ?: return
        // spec is cleared before the listeners are notified, so a repeated call finds null and
        // reports no second end.
        spec = null
        for (l in listeners) l.onTransferEnd(this, s, false)
    }

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        if (dataSpec.uri.scheme != LiveEngines.SCHEME) {
            useFallback = true
            return fallback.open(dataSpec)
        }
        useFallback = false
        transferInitializing(dataSpec)
        val segments = dataSpec.uri.pathSegments   // [engineId, name]
        // An engine id comes only from host "live" with a numeric first path segment, as in
        // <scheme>://live/3/index.m3u8, which gives id 3 and name "index.m3u8". Any other form
        // ends in the "motor niet actief" IOException.
        val engineId = if (dataSpec.uri.host == "live") segments.getOrNull(0)?.toIntOrNull() else null
        val name = segments.getOrNull(1).orEmpty()
        val engine = engineId?.let { LiveEngines.get(it) }
            ?: throw IOException("motor niet actief")

        if (name == "index.m3u8") {
            // A missing or non-numeric _HLS_msn parameter is passed on as null.
            val msn = dataSpec.uri.getQueryParameter("_HLS_msn")?.toLongOrNull()
            val body = try {
                // Segment URIs are built in this same scheme so the player fetches them back
                // through this source: on engine 3, name 12 becomes <scheme>://live/3/12.ts.
                engine.playlist(msn) { "${LiveEngines.SCHEME}://live/${engine.id}/$it.ts" }
            } catch (e: LiveEngine.EngineException) {
                val code = e.httpCode
                // Only engine errors that carry an HTTP code are turned into an HTTP response
                // error; all others are rethrown unchanged.
                if (code != null) {
                    // HTTP-foutcode van de motor -> http-fout
                    throw HttpDataSource.InvalidResponseCodeException(
                        code, e.message, e, emptyMap(), dataSpec, ByteArray(0)
                    )
                }
                throw e
            }
            val bytes = body.toByteArray(Charsets.UTF_8)
            // DataSpec.position moet gerespecteerd worden.
            val from = dataSpec.position.coerceAtMost(bytes.size.toLong()).toInt()
            input = ByteArrayInputStream(bytes, from, bytes.size - from)
            remaining = bytes.size - from.toLong()
        } else {
            // The sequence number is the part before the first dot, so "12.ts" gives 12.
            val seq = name.substringBefore('.').toLongOrNull()
                ?: throw IOException("onbekend segment")
            val file = engine.segmentFile(seq)
                ?: throw IOException("segment $seq niet (meer) beschikbaar")
            val f = try {
                RandomAccessFile(file, "r")
            } catch (e: IOException) {
                throw IOException("segment $seq verdwenen", e)
            }
            f.seek(dataSpec.position)
            raf = f
            // If the position is past the end of the file, remaining is negative and read returns
            // end of input at once.
            remaining = file.length() - dataSpec.position
        }
        // For example, 1000 bytes available with a requested length of 400 leaves remaining at
        // 400.
        if (dataSpec.length != C.LENGTH_UNSET.toLong()) {
            remaining = minOf(remaining, dataSpec.length)
        }
        // If open throws before this point, opened stays false and close does not report a
        // transfer end.
        opened = true
        transferStarted(dataSpec)
        return remaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (useFallback) return fallback.read(buffer, offset, length)
        if (length == 0) return 0
        if (remaining <= 0) return C.RESULT_END_OF_INPUT
        val max = minOf(length.toLong(), remaining).toInt()
        // The segment file is read first, then the playlist stream; if neither is open, -1 ends
        // the input.
        val n = raf?.read(buffer, offset, max) ?: input?.read(buffer, offset, max) ?: -1
        if (n < 0) return C.RESULT_END_OF_INPUT
        remaining -= n
        bytesTransferred(n)
        return n
    }

    override fun getUri(): Uri? = if (useFallback) fallback.uri else uri

    override fun getResponseHeaders(): Map<String, List<String>> =
        if (useFallback) fallback.responseHeaders else emptyMap<String, List<String>>()

    override fun close() {
        if (useFallback) {
            // Fallback-stand loslaten en de fallback sluiten.
            useFallback = false
            fallback.close()
            return
        }
        // Close errors are swallowed so the fields are still cleared and listeners still get the
        // transfer end.
        runCatching { raf?.close() }
        runCatching { input?.close() }
        raf = null
        input = null
        if (opened) {
            opened = false
            transferEnded()
        }
    }

    class Factory(private val fallback: DataSource.Factory) : DataSource.Factory {
        /**
         * Each source gets its own new fallback instance from the wrapped factory.
         */
        override fun createDataSource(): DataSource = LiveEngineDataSource(fallback.createDataSource())
    }
}
