/*
 * Builds MainActivity through Robolectric with playlist_url pointed at IptvStub, then reads what
 * the Live TV list, the category rail and the state views show. Settings are always written before
 * the activity is built, because it reads them during setup. open then waits until the progress
 * view is gone and rows exist. Rows are read from the RecyclerView's attached children after
 * idling the main looper, so only laid-out rows count; this is why the configuration asks for a
 * very large screen. Group headers come back as "# " plus their text, so one string list checks
 * both grouping and order.
 */
package com.welvivel.app

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The Live TV list as Home opens it, against the IPTV stand-in (landscape: the category rail stays beside the list). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w2400dp-h2000dp-land")
class LiveListTest {
    private val stub = IptvStub().apply { start() }
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("settings", 0)
    /**
     * The expected rows with adult channels hidden: each header in playlist order, followed by its
     * channels. The sort test shows "# XXX Adults" and "Nachtzender" appearing once hide_adult is
     * false.
     */
    private val all = listOf("# Nieuws", "Nieuws 24 HD", "Nieuws 24 SD", "Weer & Verkeer", "# Sport", "Sport Extra FHD",
        "Voetbal TV", "# Kids", "Kinderkanaal")

    @After fun stop() { runCatching { stub.stop() } }

    /**
     * commit rather than apply, so the value is on disk before setup. Putting a null string
     * removes the key, which is how start(null) reaches the no-playlist state.
     */
    private fun start(url: String? = stub.xtreamUrl()): ActivityController<MainActivity> {
        prefs.edit().putString("playlist_url", url).commit()
        return Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
    }
    /**
     * The timeout message joins the status text and the list state text, so a failed wait reports
     * what the screen said.
     */
    private fun open(url: String? = stub.xtreamUrl()) = start(url).get().also { a -> waitFor({ a.status() + "|" + stateText(a) }) { a.idle() } }
    /**
     * Calling rows() idles the main looper, so every poll of idle also lets posted list updates
     * run.
     */
    private fun MainActivity.idle() = findViewById<View>(R.id.progress).visibility == View.GONE && rows().isNotEmpty()

    /**
     * waitUntil polls ok every 50 ms. When it gives up, check throws IllegalStateException with
     * "timed out: " and the text from what.
     */
    private fun waitFor(what: () -> String = { "" }, ok: () -> Boolean) = check(waitUntil(stepMs = 50, cond = ok)) { "timed out: " + what() }
    private fun MainActivity.status() = findViewById<TextView>(R.id.status).text.toString()
    private fun MainActivity.row(i: Int): View = findViewById<RecyclerView>(R.id.list).getChildAt(i)
    /**
     * A child that holds a channelName view is a channel row. Any other child is cast to TextView
     * and read as a group header, so a new row type without channelName would fail here with a
     * ClassCastException.
     */
    private fun MainActivity.rows(): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        val rv = findViewById<RecyclerView>(R.id.list)
        return (0 until rv.childCount).map { i -> rv.getChildAt(i).let { v ->
            v.findViewById<TextView?>(R.id.channelName)?.text?.toString() ?: ("# " + (v as TextView).text) } }
    }
    private fun MainActivity.rowOf(name: String) = row(rows().indexOf(name))
    private fun MainActivity.rail(): RecyclerView = findViewById(R.id.categoryList)
    private fun MainActivity.railTitles() = rail().let { rv -> (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.categoryTitle).text.toString() } }
    private fun MainActivity.railRow(title: String): View = rail().getChildAt(railTitles().indexOf(title))
    private fun MainActivity.pick(title: String) { railRow(title).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    private fun stateText(a: MainActivity) = a.findViewById<TextView>(R.id.listStateText).text.toString()
    private fun nextStarted() = shadowOf(app).nextStartedActivity
    /**
     * Clicks position i, with id i, in the list of the latest AlertDialog.
     */
    private fun dialogItem(i: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, i, i.toLong())

    @Test fun xtreamAccountLoadsGroupedChannelsWithoutAdult() {
        val a = open()
        assertEquals(all, a.rows())
        // channels.json in filesDir is the saved list that savedListShowsOfflineAndRefreshKeepsIt
        // relies on once the server is stopped.
        assertTrue(File(app.filesDir, "channels.json").exists())
    }

    @Test fun m3uUrlLoadsTheSameChannels() {
        assertEquals(all, open(stub.m3uUrl()).rows())
    }

    @Test fun savedListShowsOfflineAndRefreshKeepsIt() {
        // The first open saves the list. Stopping the stub forces the second start to show the
        // saved copy, and a refresh must then end in the offline status without clearing the rows.
        open().finish()
        stub.stop()
        val a = start().get()
        waitFor { a.idle() }
        assertEquals(all, a.rows())
        a.findViewById<View>(R.id.refreshButton).performClick()
        waitFor { a.status() == app.getString(R.string.list_status_offline) }
        assertEquals(all, a.rows())
    }

    @Test fun sortAzAndShowAdultFollowTheSettings() {
        // sort_az orders groups and channels by name (Kids, Nieuws, Sport, XXX Adults), and
        // hide_adult false lets the adult group and Nachtzender in.
        prefs.edit().putBoolean("sort_az", true).putBoolean("hide_adult", false).commit()
        assertEquals(listOf("# Kids", "Kinderkanaal", "# Nieuws", "Nieuws 24 HD", "Nieuws 24 SD", "Weer & Verkeer", "# Sport",
            "Sport Extra FHD", "Voetbal TV", "# XXX Adults", "Nachtzender"), open().rows())
    }

    @Test fun emptyAndFailingPlaylistsOfferTheirAction() {
        // With no playlist_url, the state text asks for one. Both its action and the settings
        // button open SettingsActivity.
        val none = start(null).get()
        assertEquals(app.getString(R.string.list_status_set_playlist_url), stateText(none))
        none.findViewById<View>(R.id.listStateAction).performClick()
        assertEquals(SettingsActivity::class.java.name, nextStarted().component?.className)
        none.findViewById<View>(R.id.settingsButton).performClick()
        assertEquals(SettingsActivity::class.java.name, nextStarted().component?.className)

        // A body holding only the #EXTM3U header parses to zero channels and gives
        // list_status_no_channels. An unrouted path instead gives list_err_unknown with a retry
        // action.
        stub.route("/empty.m3u") { IptvStub.Response(200, "audio/x-mpegurl", "#EXTM3U\n".toByteArray()) }
        val empty = start(stub.base + "/empty.m3u").get()
        waitFor { stateText(empty) == app.getString(R.string.list_status_no_channels) }
        val failed = start(stub.base + "/missing.m3u").get()
        waitFor { stateText(failed) == app.getString(R.string.list_err_unknown) }
        assertEquals(app.getString(R.string.common_retry), failed.findViewById<TextView>(R.id.listStateAction).text)
    }

    @Test fun categoryRailFiltersTheList() {
        val a = open()
        // The rail lists the fixed entries first, then the groups left after adult filtering, with
        // the manager entry last.
        assertEquals(listOf("Alle", "Recent", "Favorieten", "Nieuws", "Sport", "Kids", "Categorieën beheren"), a.railTitles())
        a.pick("Sport")
        assertEquals(listOf("Sport Extra FHD", "Voetbal TV"), a.rows())
    }

    @Test fun searchLooksThroughAllChannels() {
        val a = open()
        a.pick("Kids")
        // Kids is picked, yet the search still finds Voetbal TV from Sport under a results header.
        // The wait for two rows covers the filter finishing after the text change.
        a.findViewById<TextView>(R.id.listSearch).text = "voetbal"
        waitFor { a.rows().size == 2 }
        assertEquals(listOf("# Zoekresultaten in alle zenders", "Voetbal TV"), a.rows())
    }

    @Test fun starMakesAFavourite() {
        val a = open()
        a.rowOf("Kinderkanaal").findViewById<View>(R.id.favButton).performClick()
        // The key is "live:" plus the stream id 301 taken from the channel URL, not the name.
        assertEquals(setOf("live:301"), Favorites(app).allKeys())
        a.pick("Favorieten")
        waitFor { a.rows() == listOf("Kinderkanaal") }
    }

    @Test fun longPressHidesOrPinsACategory() {
        val a = open()
        // A long press opens the category menu, where position 1 hides Sport for the LIVE section.
        // Both the rail and the list drop it.
        a.railRow("Sport").performLongClick()
        dialogItem(1)                                   // pin, hide, manage
        assertEquals(setOf("Sport"), HiddenCategories.get(app, HiddenCategories.Section.LIVE))
        waitFor { "Sport" !in a.railTitles() && "Voetbal TV" !in a.rows() }

        a.railRow("Kids").performLongClick()
        // Position 0 pins the category and the positive button confirms. A fresh activity then
        // opens straight on Kids.
        dialogItem(0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Kids", StartCategory.pinned(app))
        assertEquals(listOf("Kinderkanaal"), open().rows())
    }

    @Test fun categoryManagerHidesAGroupForTheList() {
        val ctl = start()
        val a = ctl.get()
        waitFor { a.idle() }
        a.railRow("Categorieën beheren").performClick()
        val intent = nextStarted()
        val m = Robolectric.buildActivity(CategoryManagerActivity::class.java, intent).setup().get()
        val list = m.findViewById<RecyclerView>(R.id.catManList)
        shadowOf(Looper.getMainLooper()).idle()
        // The manager shows the three non-adult groups, and clicking the first one hides Nieuws.
        assertEquals(3, list.childCount)
        list.getChildAt(0).performClick()                // Nieuws
        assertEquals(setOf("Nieuws"), HiddenCategories.get(app, HiddenCategories.Section.LIVE))
        // Cycling the original activity back to resumed is what the list is expected to reread the
        // hidden set on. The list then starts with the Sport header.
        ctl.pause().stop().restart().start().resume()
        waitFor { "Nieuws" !in a.railTitles() && a.rows().first() == "# Sport" }
    }

    @Test fun playHandsTheShownListToThePlayer() {
        val a = open()
        a.pick("Sport")
        a.rowOf("Voetbal TV").performClick()
        val i = nextStarted()
        assertEquals(PlayerActivity::class.java.name, i.component?.className)
        // Index 1 is Voetbal TV's place in the filtered Sport list, not in the full list.
        // ChannelStore.visible holds exactly the two channels that were shown.
        assertEquals(1, i.getIntExtra(PlayerLauncher.EXTRA_INDEX, -1))
        assertEquals(stub.base + "/live/demo/demo123/202.m3u8", i.getStringExtra(PlayerLauncher.EXTRA_URL))
        assertEquals(listOf("Sport Extra FHD", "Voetbal TV"), ChannelStore.visible.map { it.name })
        // Playing Voetbal TV recorded it as recent, so a new list opened on Recent shows only that
        // channel.
        open().apply { pick("Recent") }.let { b -> waitFor { b.rows() == listOf("Voetbal TV") } }
    }

    @Test fun rowsShowNowAndNextFromTheGuide() {
        // Now and next arrive from the guide after the rows do. The test waits until channelNext
        // is visible, then looks the row up again because rows may have been rebound.
        val row = open().let { a -> waitFor { a.rowOf("Nieuws 24 HD").findViewById<View>(R.id.channelNext).visibility == View.VISIBLE }; a.rowOf("Nieuws 24 HD") }
        assertTrue(row.findViewById<TextView>(R.id.channelNow).text.startsWith("Nu: "))
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.channelNowProgress).visibility)
    }

    @Test fun trialBannerOpensTheLockScreen() {
        // trial_start is stored as a string of epoch milliseconds. Five days back is now minus 5 ×
        // 86,400,000 ms, which shows the banner whose action opens LockActivity.
        prefs.edit().putString("trial_start", (System.currentTimeMillis() - 5 * 86_400_000L).toString()).commit()
        val a = open()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.trialBanner).visibility)
        a.findViewById<View>(R.id.trialAction).performClick()
        assertEquals(LockActivity::class.java.name, nextStarted().component?.className)
    }
}
