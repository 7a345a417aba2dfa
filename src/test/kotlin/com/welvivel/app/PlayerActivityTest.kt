/*
 * Starts PlayerActivity from PlayerLauncher.intent with channels that point at IptvStub's live,
 * movie and series paths. It then drives the player with key events, synthetic touches, dialog
 * picks and lifecycle steps. Every controller goes into opened, so the After hook can tear down
 * players still alive before the stub stops. State is read from the PlayerView's Player and views.
 * idleUntil polls for up to 20 s in 100 ms steps because loading finishes off the main thread,
 * while the sleep timer and episode countdown move the looper clock by hand.
 */
package com.welvivel.app

import android.content.Context
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.welvivel.stubs.IptvStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** The player's jobs, each started as the app does: PlayerLauncher's intent into PlayerActivity, media from the stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val stub = IptvStub().apply { start() }
    private val ctx: Context = RuntimeEnvironment.getApplication()

    private val opened = mutableListOf<ActivityController<PlayerActivity>>()

    /** Players left open would run on into the next test. */
    @After fun stop() {
        // The isDestroyed filter skips controllers that a test already destroyed itself.
        opened.filter { !it.get().isDestroyed }.forEach { it.destroy() }
        stub.stop()
    }

    private fun url(kind: String, file: String) = "${stub.base}/$kind/demo/demo123/$file"
    /**
     * For example, live(101) gives "Zender 101" at base/live/demo/demo123/101.m3u8.
     */
    private fun live(vararg ids: Int) = ids.map { Channel("Zender $it", url("live", "$it.m3u8")) }

    private fun open(list: List<Channel>) =
        Robolectric.buildActivity(PlayerActivity::class.java, PlayerLauncher.intent(ctx, list, 0)).setup().also { opened += it }

    private fun PlayerActivity.player(): Player = findViewById<PlayerView>(R.id.playerView).player!!
    /**
     * If there is no current item, toString on the null uri gives "null", so the assertions still
     * get a string.
     */
    private fun PlayerActivity.uri() = player().currentMediaItem?.localConfiguration?.uri.toString()
    private fun PlayerActivity.key(code: Int) = dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

    /** Without decoders under Robolectric a loaded item goes on to ENDED; either state means the container loaded. */
    private fun PlayerActivity.loaded() = player().playbackState.let { it == Player.STATE_READY || it == Player.STATE_ENDED }

    private fun ts(name: String, id: Int) = Channel(name, url("live", "$id.ts"))

    /** Picks [item] in the dialog that is open. */
    private fun pick(item: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, 0L)

    /** A quick swipe over the player from (x0, y0) to (x1, y1), in [steps] moves of 20 ms. */
    private fun PlayerActivity.fling(x0: Float, y0: Float, x1: Float, y1: Float, steps: Int = 2) {
        val v = findViewById<PlayerView>(R.id.playerView)
        val t = SystemClock.uptimeMillis()
        for (step in 0..steps) {
            val action = when (step) { 0 -> MotionEvent.ACTION_DOWN; steps -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            // With steps = 2, DOWN is sent at 0 ms, one MOVE at the midpoint at 20 ms, and UP at
            // 40 ms. From (250,200) to (50,200) the MOVE lands at x = 150.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20L, action, x0 + (x1 - x0) * step / steps, y0 + (y1 - y0) * step / steps, 0))
        }
    }

    private fun PlayerActivity.doubleTap(x: Float, y: Float) {
        val v = findViewById<PlayerView>(R.id.playerView)
        val t = SystemClock.uptimeMillis()
        // Two taps 150 ms apart, each held 50 ms, fit inside the platform's double-tap timeout.
        for ((at, action) in listOf(0L to MotionEvent.ACTION_DOWN, 50L to MotionEvent.ACTION_UP, 150L to MotionEvent.ACTION_DOWN, 200L to MotionEvent.ACTION_UP)) {
            v.dispatchTouchEvent(MotionEvent.obtain(t + at, t + at, action, x, y, 0))
        }
    }

    private fun idleUntil(ms: Long = 20_000, cond: () -> Boolean) = waitUntil(ms, 100, cond)

    @Test fun filmResumesFromWatchStoreAndSavesPosition() {
        val film = Channel("Snelweg", url("movie", "1001.mp4"))
        WatchStore(ctx).run { record(film); savePosition(film.url, 60_000L, 6_240_000L) }
        val c = open(listOf(film))
        val a = c.get()
        val at = a.player().currentPosition
        // The saved position is 60,000 ms, and up to one second of playback past it is allowed.
        assertTrue("$at", at in 60_000L..61_000L) // resumed, and perhaps just played on
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.restartButton).visibility)
        assertTrue(idleUntil { a.loaded() })
        assertNull(a.player().playerError)
        val duration = a.player().duration
        // Pausing and stopping saves the player's duration for the film in WatchStore.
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
        // everOk on the active engine's status shows that it succeeded at least once.
        assertTrue(LiveEngines.active()!!.status().everOk)
        a.key(KeyEvent.KEYCODE_CHANNEL_UP)
        assertTrue(idleUntil(3000) { a.currentChannel()?.name == "Zender 102" })
        // KEY_LAST_CHANNEL goes straight back from 102 to 101. Digit 3 reaches Zender 103 only
        // after a wait.
        a.key(PlayerRemote.KEY_LAST_CHANNEL)
        assertEquals("Zender 101", a.currentChannel()?.name)
        a.key(KeyEvent.KEYCODE_3)
        assertTrue(idleUntil(3000) { a.currentChannel()?.name == "Zender 103" })
    }

    @Test fun channelPanelSearchesAndStars() {
        val a = open(live(101, 102, 103)).get()
        a.key(KeyEvent.KEYCODE_GUIDE)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.channelPanel).visibility)
        // The search "103" narrows the adapter to one row. The holder is created and bound by
        // hand, and both its star and a click on the row act on that channel.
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
        // 9999.mp4 is unknown to the stub, so an HTTP error surfaces with player_error_io_bad_http
        // text. After the lifecycle ends, StreamHistory names the channel.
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
        // Both refusals were used up and playback still loaded without error, so the source was
        // asked again at least twice.
        assertEquals(0, stub.media.refuse)
    }

    @Test fun swipesZapAndGoToPipWhichTheNextPlayerCloses() {
        val a = open(listOf(ts("Zender 101", 101), ts("Zender 102", 102))).get()
        // A right-to-left swipe zaps to the next channel, and a downward swipe enters
        // picture-in-picture. Opening another player through PlayerLauncher.open then finishes the
        // one in picture-in-picture.
        a.fling(250f, 200f, 50f, 200f)
        assertTrue(idleUntil(3000) { a.currentChannel()?.name == "Zender 102" })
        a.fling(160f, 100f, 160f, 400f)
        assertTrue(a.isInPictureInPictureMode)
        PlayerLauncher.open(a, listOf(ts("Zender 101", 101)), 0)
        assertTrue(a.isFinishing)
    }

    @Test fun doubleTapSeeksAndRightSideDragSetsTheVolume() {
        val a = open(listOf(Channel("Snelweg", url("movie", "1001.mp4")))).get()
        assertTrue(idleUntil { a.loaded() })
        a.player().run { pause(); seekTo(30_000L) } // a paused position, that no playback update moves on
        shadowOf(Looper.getMainLooper()).idle()
        a.doubleTap(280f, 200f)
        // The double tap on the right at x = 280 moves the paused position from 30,000 ms forward
        // by exactly SEEK_STEP_MS.
        assertEquals(30_000L + PlayerLogic.SEEK_STEP_MS, a.player().currentPosition)
        val audio = ctx.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0)
        // An upward drag on the right, from y = 350 to y = 50 in four moves, raises STREAM_MUSIC
        // above 2 and shows the level text.
        a.fling(280f, 350f, 280f, 50f, steps = 4)
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 2)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.gestureLevelText).visibility)
    }

    @Test fun sleepTimerPausesAfterTheChosenMinutesAndResumes() {
        val a = open(listOf(ts("Zender 101", 101))).get()
        assertTrue(idleUntil { a.loaded() })
        a.findViewById<View>(R.id.sleepButton).performClick()
        pick(0) // 15 min
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.sleepLeftText).visibility)
        // The looper is advanced 15 min 5 s, past the chosen timer, so the overlay shows and
        // playback pauses. The resume button sets playWhenReady again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15).plusSeconds(5))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.sleepOverlay).visibility)
        assertFalse(a.player().playWhenReady)
        a.findViewById<View>(R.id.sleepResumeButton).performClick()
        assertTrue(a.player().playWhenReady)
    }

    @Test fun subtitlesAreChosenRememberedAndSwitchedOff() {
        val a = open(listOf(Channel("Snelweg", url("movie", "1001.mp4")))).get()
        val subs = a.findViewById<View>(R.id.subsButton)
        assertTrue(idleUntil { subs.isVisible })
        val prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // Item 1 is the "nl" text track, stored under PREF_TEXT. Item 0 turns subtitles off,
        // stores PREF_TEXT_OFF and disables the text track type.
        subs.performClick(); pick(1)
        assertEquals("nl", prefs.getString(PlayerTracks.PREF_TEXT, null))
        subs.performClick(); pick(0)
        assertTrue(prefs.getBoolean(PlayerTracks.PREF_TEXT_OFF, false))
        assertTrue(a.player().trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT))
    }

    @Test fun failingStationSwitchesToItsOtherQuality() {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        // The active network is marked validated. The HD entry with id 999 fails, and the player
        // moves to the SD entry of the same station and shows twinBanner.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        val a = open(listOf(ts("Nieuws 24 HD", 999), ts("Nieuws 24 SD", 102))).get()
        assertTrue(idleUntil { a.currentChannel()?.name == "Nieuws 24 SD" })
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.twinBanner).visibility)
    }

    @Test fun audioOnlyPlaysOnInTheBackgroundUntilThePlayerReturns() {
        val c = open(listOf(ts("Zender 101", 101)))
        val a = c.get()
        // Audio-only starts PlaybackService, and playback carries on through pause and stop.
        // Restarting the activity clears PlayerMediaSession.audioOnly.
        a.findViewById<View>(R.id.audioOnlyButton).performClick()
        assertEquals(PlaybackService::class.java.name, shadowOf(a.application).nextStartedService.component!!.className)
        c.pause().stop()
        assertTrue(a.player().playWhenReady)
        c.restart()
        assertFalse(PlayerMediaSession.audioOnly)
    }

    @Test fun endedEpisodeCountsDownToTheNext() {
        val a = open(listOf(Channel("Aflevering 1", url("series", "2001101.mp4")), Channel("Aflevering 2", url("series", "2001102.mp4")))).get()
        // Two minutes of looper time run past the first episode. The next-episode box appears, and
        // once the countdown plus one second has passed, episode 2 is playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2)) // the episode's length
        assertTrue(idleUntil { a.findViewById<View>(R.id.nextEpisodeBox).isVisible })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(PlayerLogic.NEXT_EPISODE_COUNTDOWN_S + 1L))
        assertEquals("Aflevering 2", a.currentChannel()?.name)
    }

    @Test fun infoShowsTheGuideNowAndNext() {
        // The info overlay's now and next come from the guide of the account in playlist_url.
        // infoNow is awaited because the guide loads in the background.
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("playlist_url", stub.xtreamUrl()).commit()
        val a = open(listOf(ts("Nieuws 24 HD", 101))).get()
        a.key(PlayerRemote.KEY_INFO)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.infoOverlay).visibility)
        assertTrue(idleUntil { a.findViewById<TextView>(R.id.infoNow).text.isNotEmpty() })
        assertTrue(a.findViewById<TextView>(R.id.infoNext).text.isNotEmpty())
    }
}
