/*
 * Runs LiveHttpImpl against a started IptvStub in one fixed sequence: a playlist GET with a byte
 * limit, a segment download written to a temp file, a refused segment, a missing playlist, and a
 * GET after the server has stopped. The order matters because the last step needs the stub shut
 * down. The finally block stops it again, so a failed assertion still leaves no server running.
 */
package com.welvivel.app

import com.welvivel.stubs.IptvStub
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The live engine's HTTP against the stand-in panel: playlists, segments to file, refusals and network errors. */
class LiveHttpImplTest {
    @Test fun getsPlaylistsDownloadsSegmentsAndReportsFailures() {
        val stub = IptvStub().apply { start() }
        try {
            // The constructor is handed a lambda that returns nanoTime in milliseconds. For
            // example, 5_000_000_000 ns reads as 5000.
            val http = LiveHttpImpl { System.nanoTime() / 1_000_000 }
            val pl = http.get("${stub.base}/live/demo/demo123/101.m3u8", 512 * 1024)
            assertEquals(200, pl.code)
            assertTrue(String(pl.body!!).startsWith("#EXTM3U"))
            val out = File.createTempFile("seg", ".ts")
            val seg = http.download("${stub.base}/live/demo/demo123/101_5.ts", out)
            assertEquals(200, seg.code)
            assertTrue(seg.bytes > LiveEngine.MIN_SEGMENT_BYTES && out.length() == seg.bytes)
            // The player test sets refuse to 2 and later sees 0, so refuse counts down as requests
            // are refused. Here one refusal makes download return a code instead of throwing.
            stub.media.refuse = 1
            assertEquals(458, http.download("${stub.base}/live/demo/demo123/101_6.ts", out).code)
            assertEquals(404, http.get("${stub.base}/live/demo/demo123/999.m3u8", 1024).code)
            stub.stop()
            val down = http.get("${stub.base}/live/demo/demo123/101.m3u8", 1024)
            // With the server gone, get still returns: code 0 and a null body are how a network
            // failure comes back.
            assertEquals(0, down.code)
            assertNull(down.body)
        } finally {
            runCatching { stub.stop() }
        }
    }
}
