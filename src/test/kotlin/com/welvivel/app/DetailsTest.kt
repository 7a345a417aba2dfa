/*
 * Opens the film and series detail screens against the IPTV stub and checks what they show, which
 * player intent they send, and how their actions change the watch store and favorites. Each test
 * first writes the stub's playlist URL into the "settings" preferences, and `Xtream.fromPrefs`
 * reads the credentials back from there. Loading is asynchronous, so `until` waits for the views
 * before any assertion. Player launches are read back as the next started activity, and the queue
 * handed over is checked through `ChannelStore.visible`. The last two tests check `SeriesPlan` and
 * `VodInfo.parse` directly, with no activity.
 */
package com.welvivel.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.welvivel.stubs.IptvStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DetailsTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val stub = IptvStub().apply { start() }
    private lateinit var creds: Xtream.Credentials

    @Before fun setUp() {
        setPlaylist(stub.xtreamUrl())
        // Works only after the commit above, which writes the preference synchronously.
        creds = Xtream.fromPrefs(app)!!
    }

    @After fun tearDown() = stub.stop()

    private fun setPlaylist(url: String) =
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("playlist_url", url).commit()

    /**
     * Waits up to 10,000 ms; on timeout `check` throws `IllegalStateException` with "timeout",
     * which fails the test.
     */
    private fun until(what: () -> Boolean) = check(waitUntil(10_000, cond = what)) { "timeout" }

    private fun <T : Activity> open(cls: Class<T>, i: Intent): T = Robolectric.buildActivity(cls, i).setup().get()
    /**
     * Every child is cast to `Chip`, so any other child view in the group fails the test.
     */
    private fun chips(g: ChipGroup) = (0 until g.childCount).map { (g.getChildAt(it) as Chip).text.toString() }
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Taps the sheet row with [label] in the bottom sheet that is open now. */
    private fun sheetTap(label: String) {
        val rows = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.mediaSheetRows)
        (0 until rows.childCount).map { rows.getChildAt(it) as TextView }.first { it.text == label }.performClick()
        // Click handlers may post work to the main looper, so it is drained before the caller
        // checks the result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Consumes the started intent, so each call returns the next launch made after the previous
     * one.
     */
    private fun playerIntent(a: Activity): Intent = shadowOf(a).nextStartedActivity.also {
        assertEquals(PlayerActivity::class.java.name, it.component!!.className)
    }

    @Test fun filmDetailShowsInfoResumesAndMarksWatched() {
        val films = Xtream.fetchVod(creds)
        val film = films.first { Epg.streamId(it.url) == "1001" }
        WatchStore(app).record(film)
        // 6,240,000 ms is 104 minutes, the runtime that the duration chip shows below.
        WatchStore(app).savePosition(film.url, 600_000, 6_240_000)
        VodNav.list = films // VodActivity hands over the list it shows
        val a = open(VodDetailActivity::class.java, VodDetailActivity.intent(app, film))

        until { text(a, R.id.vodPlot) == "Een koerier rijdt een nacht lang voor zijn leven." }
        val meta = chips(a.findViewById(R.id.vodChips))
        assertTrue(meta.toString(), meta.containsAll(listOf("2021", ListUi.duration(a, 104), "Actie")))
        assertEquals(a.getString(R.string.list_vod_director, "A. de Vries"), text(a, R.id.vodCredits))
        assertEquals(listOf("J. Bakker", "L. Smit"), chips(a.findViewById(R.id.vodCastChips)))
        assertEquals(View.GONE, a.findViewById<View>(R.id.castButton).visibility) // no Play services here

        // Resume from the stored point, with the list as the player's next/previous queue.
        a.findViewById<View>(R.id.vodPlay).performClick()
        val play = playerIntent(a)
        assertEquals(films.indexOf(film), play.getIntExtra(PlayerLauncher.EXTRA_INDEX, -1))
        assertEquals(film.url, play.getStringExtra(PlayerLauncher.EXTRA_URL))
        // The default −2 tells a missing extra apart from the explicit 0 that "from start" sends.
        assertEquals(600_000L, play.getLongExtra(PlayerLauncher.EXTRA_START_MS, -2))
        assertEquals(films, ChannelStore.visible)
        a.findViewById<View>(R.id.vodFromStart).performClick()
        assertEquals(0L, playerIntent(a).getLongExtra(PlayerLauncher.EXTRA_START_MS, -2))

        a.findViewById<View>(R.id.vodFavorite).performClick()
        assertTrue(Favorites(app).isFavoriteKey("movie:1001"))

        a.findViewById<View>(R.id.vodMore).performClick()
        sheetTap(a.getString(R.string.media_action_mark_watched))
        assertTrue(WatchStore(app)[film.url]!!.watched)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.vodWatched).visibility)
        // Once marked watched, the watched badge shows and the from-start button is hidden.
        assertEquals(View.GONE, a.findViewById<View>(R.id.vodFromStart).visibility)
    }

    @Test fun seriesDetailShowsProgressAndPlaysTheSeason() {
        val serie = Xtream.fetchSeries(creds).first { it.id == "2001" }
        val store = WatchStore(app)
        fun ep(id: String, pos: Long) = Channel("x", Xtream.episodeUrl(creds, Episode(id, "x", 1, 1, "mkv")), null, null).also {
            // The 5 ms pause gives the next record a later timestamp, so the second episode counts
            // as the newest.
            store.record(it, "2001", "Havenstad"); store.savePosition(it.url, pos, 2_880_000); Thread.sleep(5)
        }
        // At 2,800,000 ms of 2,880,000, about 97% played, this episode is shown as watched.
        val e1 = ep("2001101", 2_800_000) // watched
        ep("2001102", 1_440_000)          // half way, the newest
        val a = open(SeriesDetailActivity::class.java, SeriesDetailActivity.intent(app, serie))
        val list = a.findViewById<RecyclerView>(R.id.detailList)
        // Also waits until row 1 has a view holder, because the asserts below read the rows
        // directly.
        until { list.adapter!!.itemCount == 3 && list.findViewHolderForAdapterPosition(1) != null }

        // The first render already shows the watch state.
        val row0 = list.findViewHolderForAdapterPosition(0)!!.itemView
        val row1 = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals(View.VISIBLE, row0.findViewById<View>(R.id.episodeWatched).visibility)
        // 1,440,000 of 2,880,000 ms is half, which shows as progress 500.
        assertEquals(500, row1.findViewById<ProgressBar>(R.id.episodeProgress).progress)
        assertEquals(a.getString(R.string.media_resume_episode, 1, 2), text(a, R.id.seriesPlay))
        assertEquals(listOf(1, 2).map { a.getString(R.string.list_season, it) }, chips(a.findViewById(R.id.detailChips)))

        row1.performClick()
        val play = playerIntent(a)
        assertEquals(1, play.getIntExtra(PlayerLauncher.EXTRA_INDEX, -1))
        assertEquals("2001", play.getStringExtra(PlayerLauncher.EXTRA_SERIES_ID))
        assertEquals("Havenstad", play.getStringExtra(PlayerLauncher.EXTRA_SERIES_NAME))
        // The default here is 0, so −1 shows that the player intent carries −1 for a row tap
        // instead of a stored position.
        assertEquals(-1L, play.getLongExtra(PlayerLauncher.EXTRA_START_MS, 0))
        assertEquals(listOf("2001101", "2001102", "2001103"), ChannelStore.visible.map { Epg.streamId(it.url) })

        row0.performLongClick()
        sheetTap(a.getString(R.string.media_action_mark_unwatched))
        assertFalse(store[e1.url]!!.watched)

        a.findViewById<View>(R.id.detailFav).performClick()
        assertTrue(Favorites(app).isFavoriteKey("series:2001"))

        (a.findViewById<ChipGroup>(R.id.detailChips).getChildAt(1) as Chip).isChecked = true
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("2 afleveringen", text(a, R.id.detailStatus))
    }

    @Test fun seriesLoadErrorRetries() {
        // Starting and then stopping a stub gives a URL where nothing is listening, so loading
        // fails and the retry action appears.
        val gone = IptvStub().apply { start(); stop() }
        setPlaylist(gone.xtreamUrl())
        val a = open(SeriesDetailActivity::class.java, SeriesDetailActivity.intent(app, Series("2002", "Buren")))
        val action = a.findViewById<TextView>(R.id.listStateAction)
        until { action.visibility == View.VISIBLE }
        assertEquals(a.getString(R.string.common_retry), action.text.toString())

        setPlaylist(stub.xtreamUrl())
        action.performClick()
        val list = a.findViewById<RecyclerView>(R.id.detailList)
        // A successful retry on the same activity loads the episodes and hides the state view.
        until { list.adapter!!.itemCount == 3 }
        assertEquals(View.GONE, a.findViewById<View>(R.id.listState).visibility)
    }

    @Test fun seriesPlanResumesAdvancesOrStarts() {
        fun e(id: String, s: Int, n: Int) = Episode(id, id, s, n, "mp4")
        // Ordering goes by season, then episode number, whatever order the map and lists come in.
        val o = SeriesPlan.ordered(mapOf(2 to listOf(e("21", 2, 1)), 1 to listOf(e("12", 1, 2), e("11", 1, 1))))
        assertEquals(listOf("11", "12", "21"), o.map { it.id })
        fun plan(key: String?, watched: Boolean, resumeMs: Long) =
            SeriesPlan.choose(o, SeriesPlan.episodeIdOf(key), watched, resumeMs)
        assertEquals(SeriesPlay(SeriesPlay.Kind.RESUME, o[1]), plan("episode:12", false, 60_000))
        assertEquals(SeriesPlay(SeriesPlay.Kind.NEXT, o[2]), plan("episode:12", true, 0))
        // When the watched episode is the last one, playback starts over at the first.
        assertEquals(SeriesPlay(SeriesPlay.Kind.START, o[0]), plan("episode:21", true, 0)) // after the last one
        assertEquals(SeriesPlay(SeriesPlay.Kind.START, o[1]), plan("episode:12", false, 0))
        // A key that is not an `episode:` key yields no match, so the first episode starts even
        // with a resume position.
        assertEquals(SeriesPlay(SeriesPlay.Kind.START, o[0]), plan("movie:12", false, 60_000))
        assertNull(SeriesPlan.choose(emptyList(), "11", false, 0))
    }

    @Test fun vodInfoReadsPanelFields() {
        val info = VodInfo.parse(JSONObject("""{"info":{"plot":"P","duration":"01:32:40","rating":"0",
            "rating_5based":"3.5","backdrop_path":["","http://x/b.jpg"],"youtube_trailer":"abcDEF123",
            "cover_big":"null","movie_image":"http://x/p.jpg"},"movie_data":{"name":"Film (2019)"}}"""))
        // The year comes from the "(2019)" in the name. 01:32:40 becomes 93 minutes, rounded up
        // from 92 min 40 s. `rating_5based` 3.5 doubles to 7.0 while "rating" is ignored. The
        // first non-empty backdrop is taken. The "null" `cover_big` gives way to `movie_image`.
        // The trailer id becomes a full watch URL.
        assertEquals(VodInfo(plot = "P", year = 2019, durationMin = 93, rating = 7.0, poster = "http://x/p.jpg",
            backdrop = "http://x/b.jpg", trailer = "https://www.youtube.com/watch?v=abcDEF123"), info)
    }
}
