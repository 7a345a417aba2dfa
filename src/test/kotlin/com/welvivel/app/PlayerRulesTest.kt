/*
 * Pins down the decision rules behind playback by calling RobustLoadErrorPolicy, RetryPlanner and
 * the PlayerLogic helpers directly with hand-picked numbers, so each assertion is one worked case.
 * The cases cover when a failed load is retried and how long it waits, how a fling or tap is
 * classified, how zapping wraps and which media may zap, which entry plays next, where playback
 * resumes, and how the live engine's speed, seek target and snap are chosen. No test shares state
 * with another.
 */
package com.welvivel.app

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException

/** The rules the player's jobs rest on: retries, swipes, zapping, resume, the engine's speed. */
class PlayerRulesTest {
    /**
     * One request serves every simulated failure; only the error and the failure count change
     * between cases.
     */
    private val spec = DataSpec(Uri.parse("http://127.0.0.1/live/a/b/1.ts"))

    /**
     * Returns the policy's answer for one failed load: a delay in ms, or C.TIME_UNSET for giving
     * up. A non-null code becomes an HTTP response-code error with that status, and null becomes a
     * plain IOException. count is passed as the error count, the number of failures so far for
     * this load.
     */
    private fun delay(code: Int?, count: Int): Long {
        val e = code?.let { HttpDataSource.InvalidResponseCodeException(it, null, null, emptyMap(), spec, ByteArray(0)) } ?: IOException("timeout")
        val info = LoadErrorHandlingPolicy.LoadErrorInfo(LoadEventInfo(1, spec, 0), MediaLoadData(C.DATA_TYPE_MEDIA), e, count)
        return RobustLoadErrorPolicy().getRetryDelayMsFor(info)
    }

    @Test fun loadErrorsAndRetries() {
        // Status 458 is retried at 1 s up to the 60th failure and abandoned at the 61st; 404 stops
        // at once; 429 waits 1 s on the 2nd failure but stops by the 4th; 503 still waits 4 s on
        // the 4th; a plain IOException is dropped by the 9th.
        assertEquals(1_000L, delay(458, 60))
        assertEquals(C.TIME_UNSET, delay(458, 61))
        assertEquals(C.TIME_UNSET, delay(404, 1))
        assertEquals(1_000L, delay(429, 2))
        assertEquals(C.TIME_UNSET, delay(429, 4))
        assertEquals(4_000L, delay(503, 4))
        assertEquals(C.TIME_UNSET, delay(null, 9))
        // RetryPlanner's own schedule reaches 30 s at attempt 9 and returns STOP from attempt 10.
        assertEquals(30_000L, RetryPlanner.delayMs(9))
        assertEquals(RetryPlanner.STOP, RetryPlanner.delayMs(10))
    }

    @Test fun swipesAndTaps() {
        // Every swipe shares the last three arguments 1000, 100f and 50f, so only the start, end
        // and velocity decide the outcome.
        fun swipe(x0: Float, y0: Float, x1: Float, y1: Float, vx: Float, vy: Float) =
            PlayerLogic.classifySwipe(x0, y0, x1, y1, vx, vy, 1000, 100f, 50f)
        // The same 300 px downward drag is DOWN at vertical speed 900 but NONE at 700, so the
        // speed threshold lies between the two.
        assertEquals(PlayerLogic.Swipe.DOWN, swipe(500f, 100f, 520f, 400f, 0f, 900f))
        assertEquals(PlayerLogic.Swipe.NONE, swipe(500f, 100f, 520f, 400f, 0f, 700f))
        assertEquals(PlayerLogic.Swipe.UP, swipe(500f, 400f, 500f, 100f, 0f, -900f))
        assertEquals(PlayerLogic.Swipe.LEFT, swipe(600f, 300f, 300f, 310f, -900f, 0f))
        // A leftward drag from x 960 is FROM_RIGHT_EDGE rather than LEFT, yet from the same start
        // a rightward drag stays RIGHT. A diagonal with equal x and y speed is NONE.
        assertEquals(PlayerLogic.Swipe.FROM_RIGHT_EDGE, swipe(960f, 300f, 600f, 310f, -900f, 0f))
        assertEquals(PlayerLogic.Swipe.RIGHT, swipe(960f, 300f, 1300f, 310f, 900f, 0f))
        assertEquals(PlayerLogic.Swipe.NONE, swipe(300f, 300f, 600f, 500f, 900f, 900f))
        // tapSide splits the 1000 into three bands: x 100 gives -1, x 500 gives 0 and x 900 gives
        // 1.
        assertEquals(-1, PlayerLogic.tapSide(100f, 1000))
        assertEquals(0, PlayerLogic.tapSide(500f, 1000))
        assertEquals(1, PlayerLogic.tapSide(900f, 1000))
    }

    @Test fun zappingEpisodesAndResume() {
        // With 3 live channels, stepping +1 from index 2 wraps to 0 and stepping -1 from 0 wraps
        // to 2. An episode gets -1 and a movie may not zap at all.
        assertEquals(0, PlayerLogic.zapTarget(MediaKind.LIVE, 2, 1, 3))
        assertEquals(2, PlayerLogic.zapTarget(MediaKind.LIVE, 0, -1, 3))
        assertEquals(-1, PlayerLogic.zapTarget(MediaKind.EPISODE, 2, 1, 3))
        assertFalse(PlayerLogic.zapAllowed(MediaKind.MOVIE, 5))
        // The third entry points at a /movie/ path. nextEpisodeIndex gives 1 after index 0, and
        // null after index 1.
        val eps = listOf(Channel("1", "http://h/series/u/p/1.mp4"), Channel("2", "http://h/series/u/p/2.mp4"), Channel("F", "http://h/movie/u/p/3.mp4"))
        assertEquals(1, PlayerLogic.nextEpisodeIndex(eps, 0))
        assertNull(PlayerLogic.nextEpisodeIndex(eps, 1))
        // A movie with 0 starts at 0 with false, an episode with -1 takes the 90_000 and true, and
        // live starts at 0 with false even when given 5_000.
        assertEquals(PlayerLogic.StartPosition(0L, false), PlayerLogic.startPosition(MediaKind.MOVIE, 0L, 90_000L))
        assertEquals(PlayerLogic.StartPosition(90_000L, true), PlayerLogic.startPosition(MediaKind.EPISODE, -1L, 90_000L))
        assertEquals(PlayerLogic.StartPosition(0L, false), PlayerLogic.startPosition(MediaKind.LIVE, 5_000L, 90_000L))
    }

    @Test fun liveEngineSpeedSeekAndSnap() {
        // The speed shows hysteresis. Below ENGINE_BUILD_BELOW_MS it drops from 1 to 0.96; midway
        // between the bounds the current 0.96 is kept; at ENGINE_BUILD_UNTIL_MS it returns to 1.
        assertEquals(0.96f, PlayerLogic.engineSpeed(PlayerLogic.ENGINE_BUILD_BELOW_MS - 1, 1f))
        assertEquals(0.96f, PlayerLogic.engineSpeed((PlayerLogic.ENGINE_BUILD_BELOW_MS + PlayerLogic.ENGINE_BUILD_UNTIL_MS) / 2, 0.96f))
        assertEquals(1f, PlayerLogic.engineSpeed(PlayerLogic.ENGINE_BUILD_UNTIL_MS, 0.96f))
        // liveSeekTarget gives null for the first set of values. Seeking to -10_000 clamps to
        // LIVE_REWIND_MARGIN_MS.
        assertNull(PlayerLogic.liveSeekTarget(50_000L, 10_000L, 60_000L))
        assertEquals(PlayerLogic.LIVE_REWIND_MARGIN_MS, PlayerLogic.liveSeekTarget(20_000L, -10_000L, 60_000L))
        // A gap of LIVE_SNAP_AFTER_PAUSE_MS + 1 after a pause at 1 snaps. A pause time of 0 never
        // snaps, even though its gap is longer.
        assertTrue(PlayerLogic.shouldSnapToLive(true, 1L, 2L + PlayerLogic.LIVE_SNAP_AFTER_PAUSE_MS))
        assertFalse(PlayerLogic.shouldSnapToLive(true, 0L, 2L + PlayerLogic.LIVE_SNAP_AFTER_PAUSE_MS))
    }
}
