package com.welvivel.app

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.welvivel.stubs.IptvStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The player's jobs, each started as the app does: PlayerLauncher's intent into PlayerActivity, media from the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // WelviVelApp is not in the build yet
class PlayerActivityTest {
    private val stub = IptvStub().apply { start() }
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @After fun stop() = stub.stop()

    private fun url(kind: String, file: String) = "${stub.base}/$kind/demo/demo123/$file"
    private fun live(vararg ids: Int) = ids.map { Channel("Zender $it", url("live", "$it.m3u8")) }

    private fun open(list: List<Channel>) =
        Robolectric.buildActivity(PlayerActivity::class.java, PlayerLauncher.intent(ctx, list, 0)).setup()

    private fun PlayerActivity.player(): Player = findViewById<PlayerView>(R.id.playerView).player!!
    private fun PlayerActivity.uri() = player().currentMediaItem?.localConfiguration?.uri.toString()
    private fun PlayerActivity.key(code: Int) = dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

    /** Without decoders under Robolectric a loaded item goes on to ENDED; either state means the container loaded. */
    private fun PlayerActivity.loaded() = player().playbackState.let { it == Player.STATE_READY || it == Player.STATE_ENDED }

    private fun idleUntil(ms: Long = 20_000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (cond()) return true
            Thread.sleep(10)
        }
        return false
    }

    @Test fun filmResumesFromWatchStoreAndSavesPosition() {
        val film = Channel("Snelweg", url("movie", "1001.mp4"))
        WatchStore(ctx).run { record(film); savePosition(film.url, 60_000L, 6_240_000L) }
        val c = open(listOf(film))
        val a = c.get()
        assertEquals(60_000L, a.player().currentPosition)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.restartButton).visibility)
        assertTrue(idleUntil { a.loaded() })
        assertNull(a.player().playerError)
        val duration = a.player().duration
        c.pause().stop()
        assertEquals(duration, WatchStore(ctx)[film.url]!!.durationMs)
    }

    @Test fun liveThroughEngineZapsWithKeysDigitsAndLastChannel() {
        // Robolectric's Network cannot open sockets: without a default network the engine takes the plain route.
        shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        val a = open(live(101, 102, 103)).get()
        assertTrue(a.uri(), a.uri().startsWith("mptv://live/"))
        assertTrue(idleUntil { a.loaded() })
        assertNull(a.player().playerError)
        assertTrue(LiveEngines.active()!!.status().everOk)
        a.key(KeyEvent.KEYCODE_CHANNEL_UP)
        assertTrue(idleUntil(3000) { a.currentChannel()?.name == "Zender 102" })
        a.key(PlayerRemote.KEY_LAST_CHANNEL)
        assertEquals("Zender 101", a.currentChannel()?.name)
        a.key(KeyEvent.KEYCODE_3)
        assertTrue(idleUntil(3000) { a.currentChannel()?.name == "Zender 103" })
    }

    @Test fun channelPanelSearchesAndStars() {
        val a = open(live(101, 102, 103)).get()
        a.key(KeyEvent.KEYCODE_GUIDE)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.channelPanel).visibility)
        a.findViewById<EditText>(R.id.channelSearch).setText("103")
        val list = a.findViewById<RecyclerView>(R.id.channelList)
        val adapter = list.adapter as PlayerChannelAdapter
        assertEquals(1, adapter.itemCount)
        val row = adapter.onCreateViewHolder(list, 0).also { adapter.onBindViewHolder(it, 0) }
        row.fav.performClick()
        assertTrue(Favorites(ctx).isFavorite(live(103)[0]))
        row.itemView.performClick()
        assertEquals("Zender 103", a.currentChannel()?.name)
    }

    @Test fun unknownFilmShowsFriendlyErrorAndLeavesStreamReport() {
        val c = open(listOf(Channel("Kapot", url("movie", "9999.mp4"))))
        val a = c.get()
        assertTrue(idleUntil { a.player().playerError != null })
        val status = a.findViewById<TextView>(R.id.statusText).text.toString()
        assertTrue(status, status.startsWith(a.getString(R.string.player_error_io_bad_http)))
        c.pause().stop().destroy()
        assertTrue(StreamHistory.read(ctx).contains("Kapot"))
    }

    @Test fun refusedStreamIsRetried() {
        stub.media.refuse = 2
        val a = open(listOf(Channel("Zender", url("live", "101.ts")))).get()
        assertTrue(idleUntil { a.loaded() })
        assertNull(a.player().playerError)
        assertEquals(0, stub.media.refuse)
    }
}
