// Stand-in for media3's HLS module (androidx.media3:media3-exoplayer-hls), which no registry here serves: plays HLS as one MPEG-TS stream; compiled with the app.
package com.welvivel.app

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.IOException
import java.io.InterruptedIOException

/**
 * Speelt een HLS-playlist (.m3u8, ook de mptv://-playlist van de live-motor) af als één
 * doorlopende MPEG-TS-stroom: de segmenten komen na elkaar uit [upstream] en de playlist wordt
 * ververst tot hij is afgesloten. Zo speelt ExoPlayer HLS zonder de HLS-module (de speler geeft
 * zulke items het mimetype video/mp2t). Andere URI's gaan ongewijzigd naar [upstream].
 */
class HlsTsDataSource(private val upstream: DataSource) : DataSource {

    private var hls = false
    private var uri: Uri? = null
    private var playlistUrl = ""
    private var lastQueued = -1L
    private var targetMs = 6_000L
    private var ended = false
    private val queue = ArrayDeque<LiveHls.Segment>()

    override fun addTransferListener(transferListener: TransferListener) = upstream.addTransferListener(transferListener)

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        hls = Cast.isHls(dataSpec.uri.toString())
        if (!hls) return upstream.open(dataSpec)
        playlistUrl = dataSpec.uri.toString()
        lastQueued = -1L
        ended = false
        queue.clear()
        if (!openNext()) throw IOException("lege playlist")
        return C.LENGTH_UNSET.toLong()
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (!hls) return upstream.read(buffer, offset, length)
        while (true) {
            val n = upstream.read(buffer, offset, length)
            if (n != C.RESULT_END_OF_INPUT) return n
            upstream.close()
            if (!openNext()) return C.RESULT_END_OF_INPUT
        }
    }

    /** Opent het volgende segment; ververst de playlist zolang er geen is. */
    private fun openNext(): Boolean {
        while (queue.isEmpty()) {
            if (ended) return false
            if (lastQueued >= 0 && !playlistUrl.startsWith(LiveEngines.SCHEME)) {
                try { Thread.sleep(targetMs / 2) } catch (e: InterruptedException) { throw InterruptedIOException() }
            }
            refresh()
        }
        upstream.open(DataSpec(Uri.parse(queue.removeFirst().url)))
        return true
    }

    private fun refresh() {
        // De motor wacht zelf (blocking reload) tot het volgende segment er is.
        val url = if (lastQueued >= 0 && playlistUrl.startsWith(LiveEngines.SCHEME)) "$playlistUrl?_HLS_msn=${lastQueued + 1}" else playlistUrl
        var pl = LiveHls.parse(readText(url), playlistUrl)
        // Only the one variant URL that the parsed playlist names is followed, and it is kept for
        // every later refresh, so playback never switches variants; media3's HLS module instead
        // picks among a multivariant playlist's variants adaptively.
        pl.variantUrl?.let { playlistUrl = it; pl = LiveHls.parse(readText(it), it) }
        ended = pl.ended
        targetMs = pl.targetDurationS * 1000L
        for (s in pl.segments) if (s.seq > lastQueued) { queue.addLast(s); lastQueued = s.seq }
    }

    private fun readText(url: String): String {
        upstream.open(DataSpec(Uri.parse(url)))
        try {
            return String(DataSourceUtil.readToEnd(upstream), Charsets.UTF_8)
        } finally {
            upstream.close()
        }
    }

    override fun getUri(): Uri? = uri

    override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders

    override fun close() {
        upstream.close()
        queue.clear()
    }

    class Factory(private val upstream: DataSource.Factory) : DataSource.Factory {
        override fun createDataSource(): DataSource = HlsTsDataSource(upstream.createDataSource())
    }
}
