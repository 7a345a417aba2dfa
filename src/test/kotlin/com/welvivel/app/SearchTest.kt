/*
 * Drives SearchActivity under Robolectric against a local IptvStub server, opening it the way a
 * user would, through Home's search button. seed loads the stub's catalogues through Xtream into
 * ChannelStore, MediaCache and the settings preferences. open builds Home, clicks its search
 * button and builds Search from the Intent Home started. rows then lays out the whole result list,
 * idling and polling until the background search has produced what the test waits for. label
 * reduces each row to its visible text, and the assertions work on that text by position. The last
 * test checks the pure ranking, grouping and history rules without any screen.
 */
package com.welvivel.app

import android.app.Application
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.speech.RecognizerIntent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.ChipGroup
import com.welvivel.stubs.IptvStub
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a fresh instance per test, so every test gets its own running stub, and
     * stopStub shuts it after each one.
     */
    private val stub = IptvStub().apply { start() }
    private val prefs = ctx.getSharedPreferences("settings", 0)
    @After fun stopStub() = stub.stop()

    /** The catalogues as the list screens leave them: channels in memory, films and series cached. */
    private fun seed() {
        // commit writes synchronously, so the URL and the adult filter are stored before any
        // activity reads them.
        prefs.edit().putString("playlist_url", stub.xtreamUrl()).putBoolean("hide_adult", false).commit()
        // The !! makes the test fail at once if the stub's URL is not recognised as an Xtream
        // login.
        val creds = Xtream.detect(stub.xtreamUrl())!!
        ChannelStore.all = Xtream.fetchChannels(creds)
        MediaCache.saveVod(ctx, Xtream.fetchVod(creds))
        MediaCache.saveSeries(ctx, Xtream.fetchSeries(creds))
    }

    /** Opens Search through Home's search button. */
    private fun open(): SearchActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.navSearch).performClick()
        // Search is built from the exact Intent Home fired, so whatever Home put into it reaches
        // the screen.
        return Robolectric.buildActivity(SearchActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
    }

    /** All rows of the list, laid out; waits (real time for the IO/Default work) until [until] holds. */
    private fun rows(a: Activity, until: (List<View>) -> Boolean = { true }): List<View> {
        val rv = a.findViewById<RecyclerView>(R.id.searchResults)
        // The cap is wall-clock time because the search runs on real background threads that
        // idling the main looper does not wait for. The loop therefore idles, lays out, checks
        // until and sleeps, and after ten seconds returns whatever rows exist.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            // A 30 000 px tall exact height lets the RecyclerView bind every row in one pass
            // instead of only a screen's worth.
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30_000, View.MeasureSpec.EXACTLY))
            rv.layout(0, 0, 1080, 30_000)
            val out = (0 until rv.childCount).map { rv.getChildAt(it) }
            if (until(out) || System.currentTimeMillis() > end) return out
            Thread.sleep(30)
        }
    }

    /**
     * A row is either a TextView itself or holds one of the three title views, checked in that
     * order. A row with none reads as "".
     */
    private fun label(v: View): String = (v as? TextView ?: listOf(R.id.searchRowTitle, R.id.searchSectionTitle, R.id.searchStateTitle)
        .firstNotNullOfOrNull { v.findViewById<TextView>(it) })?.text?.toString() ?: ""

    private fun row(rows: List<View>, text: String) = rows.first { label(it) == text }

    @Test fun searchGroupsAllKindsShowsAllAndOpensEachHit() {
        seed()
        val a = open()
        a.findViewById<EditText>(R.id.searchInput).setText("e")
        // One letter matches in all three catalogues. Waiting for the SERIES header means the last
        // group has been rendered.
        var r = rows(a) { rs -> rs.any { label(it) == "SERIES" } }
        val labels = r.map(::label)
        // 7 channels: 6 shown plus "show all (7)"; then films, then series
        assertEquals(listOf("ZENDERS", "FILMS", "SERIES"), labels.filter { it == it.uppercase() && it.length > 4 && it.all(Char::isLetter) })
        // Index 0 is the channel header and 1 to 6 are the six shown channels, so the show-all row
        // lands at index 7.
        assertEquals(a.getString(R.string.search_show_all, 7), labels[7])
        assertEquals(listOf("Buren", "De Zaak"), labels.takeLast(2))
        row(r, a.getString(R.string.search_show_all, 7)).performClick()
        // Once expanded, the channel group shows all seven, which pushes FILMS from index 8
        // onward.
        r = rows(a)
        assertEquals("FILMS", label(r[8]))
        row(r, "Voetbal TV").performClick()
        assertEquals(PlayerActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Opening a channel hit hands the player all seven matching channels as
        // ChannelStore.visible.
        assertEquals(7, ChannelStore.visible.size)
        row(r, "Kleine Beer").performClick()
        assertEquals("com.welvivel.app.VodDetailActivity", shadowOf(a).nextStartedActivity.component!!.className)
        row(r, "De Zaak").performClick()
        // A series hit opens with its id in the seriesId extra, here the stub's 2003.
        assertEquals("2003", shadowOf(a).nextStartedActivity.getStringExtra("seriesId"))
    }

    @Test fun idleScreenShowsHistoryAndRecentAndPlaysLiveInTheFavouritesBand() {
        seed()
        val live = ChannelStore.all
        Favorites(ctx).apply { toggle(live[0]); toggle(live[4]) }
        WatchStore(ctx).record(live[4])
        // Search history is stored as a JSON array string under search_history.
        prefs.edit().putString("search_history", "[\"buren\"]").commit()
        val a = open()
        // The history chips live in one ChipGroup row, and the test waits for it before reading
        // rows.
        val r = rows(a) { rs -> rs.any { it is ChipGroup } }
        assertEquals("buren", ((r.first { it is ChipGroup } as ChipGroup).getChildAt(0) as TextView).text.toString())
        assertEquals(a.getString(R.string.search_recent_watched).uppercase(), label(r[2]))
        // r[3] is the first row under the recently watched header, which is live[4], the only
        // recorded channel.
        r[3].performClick()
        rows(a) { shadowOf(a).peekNextStartedActivity() != null }
        val player = shadowOf(a).nextStartedActivity
        // The player gets the favourites as its list rather than the recent list, and index 1 is
        // live[4]'s place among the favourites.
        assertEquals(listOf(live[0].name, live[4].name), ChannelStore.visible.map { it.name })
        assertEquals(1, player.getIntExtra(PlayerLauncher.EXTRA_INDEX, -1))
    }

    @Test fun voiceResultFillsTheFieldAndSearches() {
        seed()
        // Registers a recogniser activity so the voice button's intent resolves and gets started
        // for a result.
        shadowOf(ctx.packageManager).addResolveInfoForIntent(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "speech"; name = "Recognizer" } })
        val a = open()
        a.findViewById<View>(R.id.searchVoice).performClick()
        val asked = shadowOf(a).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.action)
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("  ", " havenstad ")))
        assertEquals("havenstad", a.findViewById<EditText>(R.id.searchInput).text.toString())
        assertTrue(rows(a) { rs -> rs.any { label(it) == "Havenstad" } }.any { label(it) == "Havenstad" })
    }

    @Test fun withoutPlaylistTheStartScreenOpensSettings() {
        // Without seed no playlist URL is stored, so the first row is the empty-state row, whose
        // button leads to Settings.
        val a = open()
        rows(a).first().findViewById<View>(R.id.searchStateButton).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun rankingAndGroupingRules() {
        val keys = listOf("journaalnieuws", "het nieuws", "nieuws 24", "de bronnen", "sport")
        // Under "nieuws", "nieuws 24" ranks first, then "het nieuws", with "journaalnieuws" last.
        assertEquals(listOf(2, 1, 0), SearchRank.rank(listOf(0, 1, 2), keys::get, listOf("nieuws")))
        // Tokens matching at word starts score 0, while "port" found inside "sport" scores 2.
        assertEquals(0, SearchRank.score("de bronnen", listOf("de", "bron")))
        assertEquals(2, SearchRank.score("sport", listOf("port")))
        // Seven hits show six plus a show-more row, expanded they show all seven without it, and
        // exactly six need no show-more row.
        assertEquals(6 to true, SearchGroups.visible(7, false) to SearchGroups.showMore(7, false))
        assertEquals(7 to false, SearchGroups.visible(7, true) to SearchGroups.showMore(7, true))
        assertEquals(6 to false, SearchGroups.visible(6, false) to SearchGroups.showMore(6, false))
        // Pushing puts the trimmed query first with its new casing and drops the older
        // case-insensitive duplicate. A one-letter query is not stored.
        assertEquals(listOf("Buren", "nieuws"), SearchHistory.push(listOf("nieuws", "buren"), " Buren "))
        assertEquals(listOf("nieuws"), SearchHistory.push(listOf("nieuws"), "b"))
    }
}
