/*
 * Opens VodActivity and SeriesActivity with playlist_url set to IptvStub's Xtream URL. It checks
 * loading, the vod.json cache, sort modes, categories, search, the long-press sheet, watch state
 * and poster loading. setUp clears MediaCache before each test, so every first open really loads
 * from the server, and open waits until the activity's current list is non-empty. The sheet helper
 * reads and clicks rows of the latest dialog, and most assertions compare names in the order the
 * list now shows.
 */
package com.welvivel.app

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import org.robolectric.RuntimeEnvironment
import com.welvivel.stubs.IptvStub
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URL
import java.util.concurrent.CountDownLatch

/** Films and series lists against the IPTV stand-in, started as Home starts them. */
@RunWith(RobolectricTestRunner::class)
class MediaListsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The data directory comes from the stubs.dir system property, falling back to stubs/data
     * relative to the working directory.
     */
    private val stub = IptvStub(0, File(System.getProperty("stubs.dir") ?: "stubs", "data")).apply { start() }
    /**
     * A getter, so each use fetches the preferences again.
     */
    private val settings get() = app.getSharedPreferences("settings", Context.MODE_PRIVATE)

    @Before fun setUp() {
        MediaCache.clear(app)
        settings.edit().putString("playlist_url", stub.xtreamUrl()).apply()
    }

    @After fun tearDown() = stub.stop()

    private fun waitFor(what: String, cond: () -> Boolean) = check(waitUntil(stepMs = 50, cond = cond)) { "timeout: $what" }

    private fun <A : ListMediaActivity<*>> open(cls: Class<A>): A =
        Robolectric.buildActivity(cls).setup().get().also { a -> waitFor("list") { a.current.isNotEmpty() } }

    private fun VodActivity.names() = current.map { it.name }
    private fun SeriesActivity.names() = current.map { it.name }
    /**
     * The holder for a position exists only once the RecyclerView has laid it out, so card waits
     * for it before returning its itemView.
     */
    private fun ListMediaActivity<*>.card(pos: Int): View {
        waitFor("card $pos") { listView.findViewHolderForAdapterPosition(pos) != null }
        return listView.findViewHolderForAdapterPosition(pos)!!.itemView
    }
    private fun ListMediaActivity<*>.status() = findViewById<TextView>(R.id.status).text.toString()

    /** The rows of the sheet now showing; picks [label] when given. */
    private fun sheet(label: String? = null): List<String> {
        val rows = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.mediaSheetRows)
        val views = (0 until rows.childCount).map { rows.getChildAt(it) as TextView }
        // The click happens before the looper is idled. The returned texts are read from the views
        // captured beforehand, including the row that was clicked.
        if (label != null) views.first { it.text == label }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return views.map { it.text.toString() }
    }

    @Test fun filmsLoadFromAccountThenCacheAndSort() {
        val a = open(VodActivity::class.java)
        // Newest first; the adult film stays hidden (hide_adult defaults to on).
        assertEquals(listOf("Stille Haven", "Snelweg", "Het Bos", "De Overval", "Kleine Beer"), a.names())
        // The status counts the films shown. Later, a single search hit reads "1 resultaat".
        assertEquals("5 films", a.status())
        assertTrue(File(app.filesDir, "vod.json").exists())

        a.findViewById<View>(R.id.sortButton).performClick()
        sheet("A–Z")
        waitFor("a-z") { a.names().first() == "De Overval" }
        a.findViewById<View>(R.id.sortButton).performClick()
        sheet("Beoordeling")
        waitFor("rating") { a.names() == listOf("Stille Haven", "Het Bos", "De Overval", "Snelweg", "Kleine Beer") }
        a.findViewById<View>(R.id.sortButton).performClick()
        sheet("Jaar")
        // The last mode chosen, Jaar, is saved, and the offline open below comes back in that
        // order.
        waitFor("year") { a.names() == listOf("Stille Haven", "Het Bos", "Snelweg", "De Overval", "Kleine Beer") }

        // With the server gone the list comes from the cache file, in the saved sort mode.
        stub.stop()
        // Clearing the in-memory copy makes the next open read vod.json, because the server is
        // already stopped.
        MediaCache.vod = null
        assertEquals(listOf("Stille Haven", "Het Bos", "Snelweg", "De Overval", "Kleine Beer"), open(VodActivity::class.java).names())
    }

    @Test fun seriesLoadAndOpenDetails() {
        val a = open(SeriesActivity::class.java)
        assertEquals(listOf("Havenstad", "De Zaak", "Buren"), a.names())
        assertEquals("3 series", a.status())
        a.card(0).performClick()
        val detail = shadowOf(a).nextStartedActivity
        assertEquals(SeriesDetailActivity::class.java.name, detail.component!!.className)
        // The seriesId extra carries the first card's series id.
        assertEquals("2001", detail.getStringExtra("seriesId"))

        a.card(1).performLongClick()
        assertEquals(listOf("Afspelen", "Details", "Toevoegen aan favorieten"), sheet("Afspelen"))
        // Afspelen in the sheet starts the detail screen with seriesAutoplay set to true.
        assertTrue(shadowOf(a).nextStartedActivity.getBooleanExtra("seriesAutoplay", false))
    }

    @Test fun filmDetailPlayFavoriteAndCategories() {
        val a = open(VodActivity::class.java)
        a.card(1).performClick()
        val detail = shadowOf(a).nextStartedActivity
        assertEquals(VodDetailActivity::class.java.name, detail.component!!.className)
        // Opening details shares the list as shown through VodNav.list.
        assertEquals(a.current, VodNav.list)

        a.card(1).findViewById<View>(R.id.mediaPlay).performClick()
        val play = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        // The card's play button skips the detail screen and starts PlayerActivity with the film's
        // URL.
        assertEquals(a.current[1].url, play.getStringExtra("url"))

        a.card(2).findViewById<View>(R.id.mediaFav).performClick()
        assertTrue(Favorites(app).isFavorite(a.current[2]))
        // entryAt returns the adapter's state for a position, and its favourite flag is already
        // set after the star click.
        assertTrue(a.adapter.entryAt(2)!!.favorite!!)
        a.findViewById<View>(R.id.categoryButton).performClick()
        sheet("Favorieten")
        waitFor("favorites") { a.names() == listOf("Het Bos") }
        a.findViewById<View>(R.id.categoryButton).performClick()
        // The category sheet lists the fixed entries first, then the film groups.
        assertEquals(listOf("Alle films", "Favorieten", "Recent", "Actie", "Familie", "Drama"), sheet("Familie"))
        waitFor("group") { a.names() == listOf("Het Bos", "Kleine Beer") }

        // Search wins over the category.
        a.findViewById<EditText>(R.id.listSearch).setText("overval")
        waitFor("search") { a.names() == listOf("De Overval") }
        // The search replaces the Familie filter, and the status switches to a result count.
        assertEquals("1 resultaat", a.status())

        a.findViewById<View>(R.id.gridButton).performClick()
        // The button switches away from the grid, both in the layout manager and in the adapter's
        // flag.
        assertFalse(a.listView.layoutManager is GridLayoutManager)
        assertFalse(a.adapter.grid)
    }

    @Test fun sheetMarksWatchedAndRemovesFromContinue() {
        val a = open(VodActivity::class.java)
        val film = a.current[1]
        a.card(1).performLongClick()
        // A film that is unwatched and has no progress gets four entries. Marking it writes
        // watched=true to WatchStore, and the adapter's tick follows asynchronously.
        assertEquals(listOf("Afspelen", "Details", "Toevoegen aan favorieten", "Markeren als gezien"),
            sheet("Markeren als gezien"))
        assertTrue(WatchStore(app).get(film.url)!!.watched)
        waitFor("watched tick") { a.adapter.entryAt(1)!!.watched }

        a.card(1).performLongClick()
        // A watched film offers "niet gezien" and removal from Verder kijken. Removal deletes the
        // WatchStore entry entirely, so get returns null.
        assertTrue(sheet("Markeren als niet gezien").contains("Verwijderen uit Verder kijken"))
        assertFalse(WatchStore(app).get(film.url)!!.watched)
        a.card(1).performLongClick()
        sheet("Verwijderen uit Verder kijken")
        assertNull(WatchStore(app).get(film.url))
    }

    @Test fun watchStateShowsProgressResumeAndRecent() {
        val film = open(VodActivity::class.java).current[3]
        WatchStore(app).record(film)
        // 600,000 ms of 6,000,000 ms gives progress 0.1. record makes the film Recent, and the
        // saved position puts Hervatten first in the sheet.
        WatchStore(app).savePosition(film.url, 600_000, 6_000_000)
        val a = open(VodActivity::class.java)
        val pos = a.current.indexOf(film)
        assertEquals(0.1f, a.adapter.entryAt(pos)!!.progress!!, 0.001f)
        a.card(pos).performLongClick()
        assertEquals("Hervatten", sheet().first())
        a.findViewById<View>(R.id.categoryButton).performClick()
        sheet("Recent")
        waitFor("recent") { a.names() == listOf(film.name) }
    }

    @Test fun aCardRedrawnWithoutPosterDropsTheEarlierPostersLoad() {
        val png = URL(stub.base + "/img/poster/Laat").readBytes()
        val asked = CountDownLatch(1)
        val gate = CountDownLatch(1)
        // A request under /slow/ signals asked, then blocks until gate is released, so the test
        // decides when the poster load for "Laat" may finish.
        stub.route("/slow/") { asked.countDown(); gate.await(); IptvStub.Response(200, "image/png", png) }
        val a = open(VodActivity::class.java)
        a.card(0)
        a.adapter.update(0, MediaEntry("Laat", null, stub.base + "/slow/laat.png"))
        waitFor("poster asked") { asked.count == 0L }
        // Card 0 is rebound without a poster while the earlier load is still blocked.
        a.adapter.update(0, MediaEntry("Zonder", null, null))
        waitFor("rebound") { a.card(0).findViewById<TextView>(R.id.mediaTitle).text == "Zonder" }
        val logo = a.card(0).findViewById<ImageView>(R.id.mediaLogo)
        val placeholder = logo.drawable
        gate.countDown()
        // After the gate opens, the logo must keep the placeholder for 3 s. waitUntil returning
        // false means the old poster never landed on the reused view.
        assertFalse(waitUntil(3_000, 50) { logo.drawable !== placeholder })
    }

    @Test fun adultAndHiddenGroupsAndLoadError() {
        settings.edit().putBoolean("hide_adult", false).apply()
        HiddenCategories.hide(app, HiddenCategories.Section.VOD, "Actie")
        // hide_adult off lets Nachtvlinder in, and hiding Actie in the VOD section removes Snelweg
        // and De Overval.
        assertEquals(listOf("Stille Haven", "Het Bos", "Nachtvlinder", "Kleine Beer"), open(VodActivity::class.java).names())

        stub.stop()
        // With the server stopped and the cache cleared, the series list has nothing to show, so
        // it offers retry.
        MediaCache.clear(app)
        val a = Robolectric.buildActivity(SeriesActivity::class.java).setup().get()
        val retry = a.findViewById<TextView>(R.id.listStateAction)
        waitFor("error") { retry.isShown }
        assertEquals(a.getString(R.string.common_retry), retry.text.toString())
    }
}
