/*
 * Exercises the Home screen under Robolectric against a local IPTV stub server: the trial banner
 * and navigation, the continue, favourite, live and reminder rows, and the card menus with undo.
 * State is seeded through the same stores the app writes, such as WatchStore, Favorites, Reminders
 * and the media caches, before Home is launched with a launcher intent. Each click is checked by
 * popping the next started activity from the shadow, so every performClick must be followed by one
 * started() read. The pure continue-row rules, HTTP errors and log formatting are checked directly
 * at the end.
 */
package com.welvivel.app

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import com.welvivel.stubs.IptvStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * A new stub instance for each test instance, started in setUp and stopped in tearDown.
     */
    private val stub = IptvStub()
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var creds: Xtream.Credentials

    @Before fun setUp() {
        stub.start()
        prefs().edit().putString("playlist_url", stub.xtreamUrl()).commit()
        // Credentials are parsed back from the saved playlist URL and fail the setup at once if it
        // cannot be parsed.
        creds = Xtream.fromPrefs(ctx)!!
    }

    @After fun tearDown() = stub.stop()

    private fun prefs() = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Twenty rounds of looper draining with 40 ms sleeps, so data loaded off the main thread
     * reaches the rows.
     */
    private fun settle() = repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(40) }

    /**
     * Launched with MAIN and LAUNCHER, as from the home screen.
     */
    private fun home(): HomeActivity = Robolectric.buildActivity(
        HomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
    ).setup().get().also { settle() }

    private fun HomeActivity.cards(row: Int) = findViewById<ViewGroup>(row).children.toList()
    /**
     * A hidden line reads as the string "null", because toString is called on the null safe-call
     * result.
     */
    private fun View.line(id: Int) = findViewById<TextView>(id).takeIf { it.isShown }?.text.toString()
    /**
     * Pops the next started intent, so each call sees a different start or null.
     */
    private fun HomeActivity.started() = shadowOf(this).nextStartedActivity

    /**
     * Builds a stream URL in the stub's Xtream form: base, kind, user, password, then id and
     * extension.
     */
    private fun url(kind: String, id: String, ext: String) = "${creds.base}/$kind/${creds.user}/${creds.pass}/$id.$ext"

    /** Seeds the watch history through the store the player writes. */
    private fun watch(name: String, url: String, posMin: Long, durMin: Long, sid: String? = null, sname: String? = null) =
        WatchStore(ctx).run { record(Channel(name, url), sid, sname); savePosition(url, posMin * 60_000, durMin * 60_000) }

    @Test fun opensBehindTheGateInTrialWithItsNavigation() {
        val a = home()
        assertFalse(a.isFinishing)
        // A trial that has just begun shows its full seven days.
        assertEquals("Proefversie · nog 7 dagen", a.findViewById<TextView>(R.id.homeTrial).text.toString())
        for (id in listOf(R.id.navLive, R.id.navFilms, R.id.navSeries, R.id.navGuide, R.id.navSearch, R.id.navSettings))
            assertTrue(a.findViewById<View>(id).isShown)
        mapOf(R.id.navLive to MainActivity::class.java, R.id.navFilms to VodActivity::class.java,
            R.id.navSeries to SeriesActivity::class.java, R.id.navGuide to GuideActivity::class.java,
            R.id.navSearch to SearchActivity::class.java, R.id.navSettings to SettingsActivity::class.java,
        ).forEach { (id, screen) ->
            a.findViewById<View>(id).performClick()
            // Each navigation button must start its own screen, checked one click at a time.
            assertEquals(screen.name, a.started().component?.className)
        }
    }

    @Test fun afterTheTrialHomeClosesForTheLockScreen() {
        // Eight days back puts the trial past its end.
        prefs().edit().putString("trial_start", (System.currentTimeMillis() - 8 * 86_400_000L).toString()).commit()
        val a = home()
        // Home finishes itself instead of showing content.
        assertTrue(a.isFinishing)
        assertEquals(LockActivity::class.java.name, a.started().component?.className)
    }

    @Test fun continueRowResumesPlaysNextAndOpensSeries() {
        // 30 of 104 minutes watched leaves 104 − 30 = 74 minutes, the "nog 74 min" below.
        watch("Snelweg", url("movie", "1001", "mkv"), 30, 104)
        // A finished episode of series 2001, which becomes a card for the series offering the next
        // episode.
        watch("De container", url("series", "2001102", "mkv"), 48, 48, "2001", "Havenstad")
        watch("Getuigen", url("series", "2003102", "mp4"), 52, 52, "2003", "De Zaak")
        val a = home()
        // Cards are keyed by title; series cards carry the series name, not the episode name.
        val cards = a.cards(R.id.homeContinueRow).associateBy { it.line(R.id.cardTitle) }
        assertEquals("nog 74 min", cards.getValue("Snelweg").line(R.id.cardSub))
        // The finished episode, id 2001102, makes the card offer the next one, S1:E3.
        assertEquals("Volgende: S1:E3", cards.getValue("Havenstad").line(R.id.cardSub))
        // This finished episode gives a plain series card instead of a next-episode card.
        assertEquals("Verder met De Zaak", cards.getValue("De Zaak").line(R.id.cardSub))
        cards.getValue("Havenstad").performClick()
        settle()
        val play = a.started()
        assertEquals(PlayerActivity::class.java.name, play.component?.className)
        // Playback starts at episode id 2001103, the one after the finished 2001102.
        assertTrue(play.getStringExtra(PlayerLauncher.EXTRA_URL)!!.endsWith("/2001103.mkv"))
        // Index 2 places the next episode within the episode list given to the player.
        assertEquals(2, play.getIntExtra(PlayerLauncher.EXTRA_INDEX, -1))
        cards.getValue("De Zaak").performClick()
        // The series card opens the series screen with its id instead of playing.
        assertEquals("2003", a.started().getStringExtra("seriesId"))
    }

    /** Picks the card menu's [item], then the snackbar's undo. */
    private fun menuThenUndo(a: HomeActivity, item: Int, afterAction: () -> Unit) {
        // The row must hold exactly one card; its more button opens the card's popup menu.
        a.cards(R.id.homeContinueRow).single().findViewById<View>(R.id.cardMore).performClick()
        // Items are picked by position, so the tests depend on the menu's order.
        ShadowPopupMenu.getLatestPopupMenu().menu.run { performIdentifierAction(getItem(item).itemId, 0) }
        settle()
        afterAction()
        // The snackbar's action is the undo.
        a.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        settle()
        // After undo the card is back with its original remaining time.
        assertEquals("nog 74 min", a.cards(R.id.homeContinueRow).single().line(R.id.cardSub))
    }

    @Test fun markWatchedFromHomeWithUndo() {
        watch("Snelweg", url("movie", "1001", "mkv"), 30, 104)
        val a = home()
        // Item 0 marks the film watched, which takes it out of the row.
        menuThenUndo(a, 0) {
            assertTrue(WatchStore(ctx).isWatched(url("movie", "1001", "mkv")))
            assertTrue(a.cards(R.id.homeContinueRow).isEmpty())
        }
    }

    @Test fun removeFromContinueWithUndo() {
        watch("Snelweg", url("movie", "1001", "mkv"), 30, 104)
        val a = home()
        // Item 1 clears the history entry entirely, not just the card.
        menuThenUndo(a, 1) {
            assertTrue(WatchStore(ctx).all().isEmpty())
            assertTrue(a.cards(R.id.homeContinueRow).isEmpty())
        }
    }

    @Test fun favouriteRowsAndLiveNowOnWithZapBand() {
        MediaCache.saveVod(ctx, Xtream.fetchVod(creds))
        MediaCache.saveSeries(ctx, Xtream.fetchSeries(creds))
        // The live list from the stub is kept and cached as Home's live channel source.
        val live = Xtream.fetchChannels(creds).also { ChannelSource.saveCache(ctx, it) }
        Favorites(ctx).run {
            // Films and series are favourited by key, live channels by the channel object.
            toggleKey("movie:1001"); toggleKey(StreamKey.series("2002"))
            live.filter { it.name == "Nieuws 24 HD" || it.name == "Voetbal TV" }.forEach { toggle(it) }
        }
        val a = home()
        assertEquals(listOf("Snelweg"), a.cards(R.id.homeMoviesRow).map { it.line(R.id.cardTitle) })
        assertEquals(listOf("Buren"), a.cards(R.id.homeSeriesRow).map { it.line(R.id.cardTitle) })
        val channels = a.cards(R.id.homeLiveRow)
        assertEquals(listOf("Nieuws 24 HD", "Voetbal TV"), channels.map { it.line(R.id.cardTitle) })
        // A favourite channel's subtitle names the programme on air, starting with "Nu: ".
        assertTrue(channels[0].line(R.id.cardSub).startsWith("Nu: "))
        channels[1].performClick()
        settle()
        val play = a.started()
        // The second card plays at index 1 of the list handed to the player.
        assertEquals(1, play.getIntExtra(PlayerLauncher.EXTRA_INDEX, -1))
        // The player's list is the two favourite channels, not the whole live list.
        assertEquals(2, ChannelStore.visible.size)
    }

    @Test fun lastLiveShortcutAndNextReminders() {
        val ch = Xtream.fetchChannels(creds).first { it.name == "Weer & Verkeer" }
        WatchStore(ctx).record(ch)
        // One hour from now, in seconds.
        val start = System.currentTimeMillis() / 1000 + 3600
        Reminders(ctx).add(Reminder("r1", StreamKey.of(ch.url), ch.url, ch.name, null, null, "Het weer", start))
        val a = home()
        val card = a.cards(R.id.homeRemindersRow).single()
        assertEquals("Het weer", card.line(R.id.cardTitle))
        // The reminder card shows the start time in the same format as ReminderFormat.
        assertTrue(card.line(R.id.cardSub).contains(ReminderFormat.time(start)))
        a.findViewById<View>(R.id.homeLastLive).apply { assertTrue(isShown) }.performClick()
        settle()
        // Compared by stream key, so a differently built URL for the same stream still matches.
        assertEquals(StreamKey.of(ch.url), StreamKey.of(a.started().getStringExtra(PlayerLauncher.EXTRA_URL)!!))
    }

    @Test fun continueRowRules() {
        // Each entry is one hour long; pos is the position in minutes and at orders entries,
        // larger meaning more recent.
        fun e(key: String, kind: MediaKind, pos: Long, at: Long, sid: String? = null) =
            WatchEntry(key, kind, key, "u/$key", positionMs = pos * 60_000, durationMs = 60 * 60_000, updatedAt = at, seriesId = sid)
        val row = WatchMath.continueRow(listOf(
            e("m-new", MediaKind.MOVIE, 0, 9), // not started: no resume point
            e("m-half", MediaKind.MOVIE, 30, 8),
            e("s1-e2", MediaKind.EPISODE, 0, 7, "s1"), // newest of s1 unstarted: hides the whole series
            e("s1-e1", MediaKind.EPISODE, 30, 6, "s1"),
            e("s2-e3", MediaKind.EPISODE, 60, 5, "s2"), // watched episode stays (NEXT/SERIES card)
            e("s2-e2", MediaKind.EPISODE, 30, 4, "s2"),
            e("lone", MediaKind.EPISODE, 10, 3), // no series id: own row
            e("live", MediaKind.LIVE, 10, 2),
        ), 3)
        // The limit of 3 keeps the three most recent eligible entries in recency order: m-half
        // (8), s2-e3 (5) and lone (3); m-new, all of s1 and live are left out, and s2-e2 is
        // shadowed by s2-e3.
        assertEquals(listOf("m-half", "s2-e3", "lone"), row.map { it.key })
    }

    @Test fun httpGetAndLogRules() {
        try {
            // fail() runs only if no exception is thrown.
            httpGet("${stub.base}/nope"); fail()
        } catch (e: IOException) {
            assertEquals("HTTP 404", e.message)
            // The status code is read back out of the exception.
            assertEquals(404, ListErrors.httpCode(e))
        }
        // Both a stream URL and the playlist URL are masked in one string.
        val masked = AppLog.sanitizeUrl(url("live", "101", "m3u8") + " " + stub.xtreamUrl())
        assertFalse(masked.contains(creds.user) || masked.contains(creds.pass))
        AppLog.w("Home", "regel")
        // The log file lives under filesDir/logs, and the newest line is the last one.
        val last = File(ctx.filesDir, "logs/app.log").readLines().last()
        // Lines have the form month-day time with milliseconds, level letter, slash, tag, then the
        // message.
        assertTrue(last, Regex("""\d\d-\d\d \d\d:\d\d:\d\d\.\d{3} W/Home regel""").matches(last))
    }
}
