package com.welvivel.app

import android.content.Context
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.robolectric.RuntimeEnvironment
import com.welvivel.stubs.IptvStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(application = android.app.Application::class) // TMP
class PlayerActivityTest {
    private val stub = IptvStub().apply { start() }
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @After fun stop() = stub.stop()

    private fun url(kind: String, file: String) = "${stub.base}/$kind/demo/demo123/$file"

    private fun open(list: List<Channel>, index: Int = 0, startMs: Long = -1L) =
        Robolectric.buildActivity(PlayerActivity::class.java, PlayerLauncher.intent(ctx, list, index, startMs = startMs)).setup()

    private fun PlayerActivity.player(): Player = findViewById<PlayerView>(R.id.playerView).player!!

    private fun idleUntil(ms: Long = 20_000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (cond()) return true
            Thread.sleep(10)
        }
        return false
    }

    @Test fun filmPlays() {
        val a = open(listOf(Channel("Film", url("movie", "1001.mp4")))).get()
        assertTrue(idleUntil { a.player().playbackState == Player.STATE_READY || a.player().playbackState == Player.STATE_ENDED })
    }

    private fun live(vararg ids: Int) = ids.map { Channel("Zender $it", url("live", "$it.m3u8")) }
    private fun PlayerActivity.uri() = player().currentMediaItem?.localConfiguration?.uri.toString()
    private fun PlayerActivity.key(code: Int) = dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code))

    @Test fun liveThroughEngineAndZap() {
        // Robolectric's Network cannot open sockets: no default network, so the engine uses the plain route.
        shadowOf(ctx.getSystemService(android.net.ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        val a = open(live(101, 102, 103)).get()
        assertTrue(a.uri(), a.uri().startsWith("mptv://live/"))
        val ok = idleUntil { a.player().playbackState == Player.STATE_READY }
        println("DBG state=${a.player().playbackState} err=${a.player().playerError} cause=${a.player().playerError?.cause} status=${LiveEngines.active()?.status()}")
        a.player().playerError?.printStackTrace(System.out)
        Thread.getAllStackTraces().filter { it.key.name.startsWith("live-") || it.key.name.contains("Loader") }.forEach { (t, st) -> println("DBG thread ${t.name}"); st.take(12).forEach { println("DBG   $it") } }
        assertTrue(ok)
        a.key(android.view.KeyEvent.KEYCODE_CHANNEL_UP)
        assertTrue(idleUntil(3000) { a.currentChannel()?.name == "Zender 102" })
        a.key(PlayerRemote.KEY_LAST_CHANNEL)
        assertEquals("Zender 101", a.currentChannel()?.name)
        a.key(android.view.KeyEvent.KEYCODE_3)
        assertTrue(idleUntil(3000) { a.currentChannel()?.name == "Zender 103" })
        assertTrue(idleUntil { a.player().playbackState == Player.STATE_READY })
    }
}
