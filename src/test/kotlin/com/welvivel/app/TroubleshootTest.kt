/*
 * Robolectric tests for the troubleshooting, log and stream-diagnostics screens, run against a
 * local IPTV server that each test instance starts for itself. A screen test opens its activity
 * with a plain intent and lets the background checks post back by sleeping and idling the main
 * looper until the spinner is gone. It then reads the nine result rows by position. A share button
 * is checked by following the chooser intent to its content URI and reading the exported file from
 * the cache directory, which needs FileProvider's cached roots cleared before each test. The last
 * two tests call TroubleshootLogic's rules directly, with no screen.
 */
package com.welvivel.app

import android.app.Application
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.welvivel.stubs.IptvStub
import com.welvivel.app.TroubleshootLogic.Fix
import com.welvivel.app.TroubleshootLogic.Probe
import com.welvivel.app.TroubleshootLogic.ProbeKind
import com.welvivel.app.TroubleshootLogic.Status
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class TroubleshootTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    /** FileProvider keeps its roots per process; each test has a fresh cache dir. */
    @Before fun freshFileProviderRoots() {
        // FileProvider caches one path strategy per authority in this static map. Left in place,
        // that strategy would still hold roots resolved against an earlier test's cache directory,
        // so a file exported in this test would lie under no known root.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        AppLog.init(ctx)
    }

    /** Opens [cls] the way Settings does: a plain intent. */
    private fun <A : Activity> open(cls: Class<A>): A =
        Robolectric.buildActivity(cls, Intent(ctx, cls)).setup().get()

    /**
     * The View overload searches inside one row only. Every row reuses the same child ids, so a
     * lookup across the whole activity would always find the first row's views.
     */
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** Clicks [id], then the confirm dialog's OK. */
    private fun clickConfirmed(a: Activity, id: Int) {
        // Expects the click to show the AlertDialog at once, so getLatestDialog is that
        // confirmation; the idle at the end runs whatever the positive click posted before the
        // test reads the screen again.
        a.findViewById<Button>(id).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The shared file behind the chooser [a] started. */
    private fun sharedText(a: Activity): String {
        // nextStartedActivity consumes the recorded intent, so each share click is read once and
        // in order; the chooser wraps the send intent, which carries the file as EXTRA_STREAM.
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Maps the URI back to a file by its last segment alone, so the exported file must sit
        // directly in cacheDir/exports under the name the URI ends with.
        return File(File(ctx.cacheDir, "exports"), uri.lastPathSegment!!).readText()
    }

    /**
     * JUnit makes a new instance for each test method, so each test runs its own server on a free
     * port (port 0), and stopStub shuts it down.
     */
    private val stub = IptvStub().apply { start() }
    /**
     * ChannelStore.all is global and set by the tests, so it is emptied to keep one test's
     * channels out of the next.
     */
    @After fun stopStub() { stub.stop(); ChannelStore.all = emptyList() }

    /**
     * With id 101 the stream check receives an HLS playlist from the stub; with 999 the stub
     * answers 404 for an unknown stream, which the first two tests rely on.
     */
    private fun live(id: String) = Channel(name = "Nieuws 24 HD", url = "${stub.base}/live/demo/demo123/$id.ts")

    /** Runs the main looper until the check pass is done (spinner gone). */
    private fun awaitChecks(a: Activity) {
        // Each round sleeps 20 ms so the check threads can progress, then runs what they posted.
        // The loop stops once the spinner leaves VISIBLE or after 20 s of real time, and the
        // assert then demands GONE, so a pass that times out fails the test.
        val progress = a.findViewById<View>(R.id.troubleProgress)
        val end = System.currentTimeMillis() + 20_000
        do { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        while (progress.visibility == View.VISIBLE && System.currentTimeMillis() < end)
        assertEquals(View.GONE, progress.visibility)
    }

    /** Per step: status label, explanation and fix button (null when hidden). */
    private fun rows(a: Activity) = (0 until 9).map { i ->
        val row = a.findViewById<LinearLayout>(R.id.troubleRows).getChildAt(i)
        val fix = row.findViewById<Button>(R.id.troubleFix)
        Triple(text(row, R.id.troubleStatus), text(row, R.id.troubleText), fix.text.toString().takeIf { fix.visibility == View.VISIBLE })
    }

    @Test fun troubleshooterChecksAgainstTheServerAndSharesItsReport() {
        // commit writes synchronously, so the stub's list URL is stored before the activity reads
        // it on start, and the playlist and account checks go to the local server.
        ctx.getSharedPreferences("settings", 0).edit().putString("playlist_url", stub.xtreamUrl()).commit()
        ChannelStore.all = listOf(live("101"))
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        // Gives the active network validated internet, so the internet step reports OK instead of
        // a captive-portal or warning result.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        val a = open(TroubleshootActivity::class.java)
        awaitChecks(a)
        val r = rows(a)
        val ok = a.getString(R.string.trouble_status_ok)
        // internet, playlist, account, channels, stream, guide: all fine against the server
        assertEquals(List(6) { ok }, r.take(6).map { it.first })
        assertEquals(a.getString(R.string.trouble_stream_ok, "Nieuws 24 HD"), r[4].second)
        assertEquals(a.getString(R.string.trouble_guide_ok, "Nieuws 24 HD"), r[5].second)
        assertEquals(a.getString(R.string.trouble_fix_battery), r[7].third)
        a.findViewById<LinearLayout>(R.id.troubleRows).getChildAt(7).findViewById<Button>(R.id.troubleFix).performClick()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).nextStartedActivity.action)
        a.findViewById<Button>(R.id.troubleShare).performClick()
        assertTrue(sharedText(a).contains("5. Teststream: OK (playlist ontvangen)"))
    }

    @Test fun troubleshooterFixesOpenSettingsAndReloadChannels() {
        // No playlist URL is stored here, so the playlist step reports none and the account step
        // is skipped; channel 999 makes the stream probe get 404.
        ChannelStore.all = listOf(live("999"))
        val a = open(TroubleshootActivity::class.java)
        awaitChecks(a)
        var r = rows(a)
        assertEquals(a.getString(R.string.trouble_playlist_none), r[1].second)
        assertEquals(a.getString(R.string.trouble_status_skipped), r[2].first)
        assertEquals(a.getString(R.string.trouble_stream_missing), r[4].second)
        val container = a.findViewById<LinearLayout>(R.id.troubleRows)
        // The stream row's button reloads the channels and starts a new pass, so the screen is
        // awaited again before it is read.
        container.getChildAt(4).findViewById<Button>(R.id.troubleFix).performClick()
        awaitChecks(a)
        r = rows(a)
        // With no playlist to reload from, the reloaded list is empty and the stream step has no
        // channel left to test.
        assertEquals(a.getString(R.string.trouble_channels_empty), r[3].second)
        assertEquals(a.getString(R.string.trouble_stream_no_channel), r[4].second)
        container.getChildAt(1).findViewById<Button>(R.id.troubleFix).performClick()
        val settings = shadowOf(a).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, settings.component!!.className)
        assertTrue(settings.getBooleanExtra("focus_playlist_url", false))
    }

    @Test fun recheckDuringARunStopsThePreviousPass() {
        // Routes are tried in order, and /slow/… does not start with /live/, so only this route
        // answers: every stream probe waits 1.5 s and then gets a 404.
        stub.route("/slow/") { Thread.sleep(1500); IptvStub.Response(404, "text/plain", ByteArray(0)) }
        ChannelStore.all = listOf(Channel(name = "Traag", url = "${stub.base}/slow/live/demo/demo123/1.ts"))
        val a = open(TroubleshootActivity::class.java)
        val stream = a.findViewById<LinearLayout>(R.id.troubleRows).getChildAt(4)
        // Idles until the first pass shows the stream step as busy, so the recheck below starts
        // while that probe is still in flight.
        while (text(stream, R.id.troubleStatus) != a.getString(R.string.trouble_status_busy)) shadowOf(Looper.getMainLooper()).idle()
        a.findViewById<Button>(R.id.troubleRecheck).performClick()
        awaitChecks(a)
        assertEquals(a.getString(R.string.trouble_stream_missing), text(stream, R.id.troubleText))
        // The extra 500 ms lets any late post from the first pass arrive; a single completion line
        // in the log shows that only one pass reported itself finished.
        Thread.sleep(500); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, AppLog.readTail(ctx, 500).lines().count { it.contains("Controle afgerond") })
    }

    @Test fun logScreenShowsSharesAndClears() {
        AppLog.i("Player", "buffer leeg")
        val a = open(LogActivity::class.java)
        assertTrue(text(a, R.id.logView).contains("I/Player buffer leeg"))
        a.findViewById<Button>(R.id.shareButton).performClick()
        assertTrue(sharedText(a).contains("I/Player buffer leeg"))
        clickConfirmed(a, R.id.clearButton)
        assertFalse(text(a, R.id.logView).contains("buffer leeg"))
    }

    @Test fun streamDiagnosticsShowsReportsNewestFirstAndShares() {
        StreamHistory.append(ctx, "===== #1 Nieuws 24 HD\nstalls=3")
        StreamHistory.append(ctx, "===== #2 Voetbal TV\nstalls=0")
        AppLog.i("Stream", "segment te laat")
        AppLog.i("PlayerActivity", "geopend")
        val a = open(StreamDiagnosticsActivity::class.java)
        val shown = text(a, R.id.diagView)
        // The index must be at least 0 and below that of #1. This checks both that #2 is shown and
        // that the report appended last comes first.
        assertTrue(shown.indexOf("#2 Voetbal TV") in 0 until shown.indexOf("#1 Nieuws 24 HD"))
        assertTrue(shown.contains("I/Stream segment te laat"))
        // Lines tagged Stream are shown and lines tagged PlayerActivity are not, so the log is
        // filtered by tag.
        assertFalse(shown.contains("geopend"))
        a.findViewById<Button>(R.id.diagShare).performClick()
        assertTrue(sharedText(a).contains("stalls=3"))
        clickConfirmed(a, R.id.diagClear)
        assertTrue(text(a, R.id.diagView).contains(a.getString(R.string.stream_diag_empty)))
    }

    @Test fun streamVerdictRules() {
        // The .ts extension of the path becomes .m3u8 whatever its case, and the query is kept
        // even when it ends in .ts; a URL already ending in .m3u8 is left as it is.
        assertEquals("http://h/live/u/p/1.m3u8?t=1.ts", TroubleshootLogic.streamTestUrl("http://h/live/u/p/1.TS?t=1.ts"))
        assertEquals("http://h/live/u/p/1.m3u8", TroubleshootLogic.streamTestUrl("http://h/live/u/p/1.m3u8"))
        // A byte-order mark, a blank CRLF line and lower case still count as a playlist, but the
        // marker after other content does not.
        assertEquals(ProbeKind.PLAYLIST, TroubleshootLogic.probeFromHead("\ufeff\r\n#extm3u\n").kind)
        assertEquals(ProbeKind.OTHER, TroubleshootLogic.probeFromHead("<html>#EXTM3U").kind)
        assertEquals(Probe(ProbeKind.HTTP, 403), TroubleshootLogic.probeFromError(IOException("HTTP 403 Forbidden")))
        assertEquals(ProbeKind.TIMEOUT, TroubleshootLogic.probeFromError(SocketTimeoutException()).kind)
        fun http(code: Int) = TroubleshootLogic.stream(Probe(ProbeKind.HTTP, code), "x")
        // 458 and 429 both count as refused, 410 as missing and 500 as a generic HTTP error.
        assertEquals(listOf(R.string.trouble_stream_refused, R.string.trouble_stream_refused, R.string.trouble_stream_missing, R.string.trouble_stream_http),
            listOf(458, 429, 410, 500).map { http(it).textRes })
        assertEquals(Fix.RELOAD_CHANNELS, http(404).fix)
        assertEquals(Status.WARN, TroubleshootLogic.stream(Probe(ProbeKind.OTHER), "x").status)
        assertEquals(R.string.trouble_stream_timeout, TroubleshootLogic.stream(null, "x").textRes)
    }

    @Test fun accountNetworkAndSummaryRules() {
        // A fixed now keeps the expiry arithmetic off the clock: 3 days ahead (1_700_259_200)
        // gives the soon warning, and 30 days ahead (1_702_592_000) gives the OK-until text.
        val now = 1_700_000_000L
        fun xtream(o: PlaylistCheck.Outcome, exp: Long?) = TroubleshootLogic.account(PlaylistCheck.Result(o, exp, true), now)
        assertEquals(Status.WARN to R.string.trouble_account_soon, xtream(PlaylistCheck.Outcome.OK, now + 3 * 86400).let { it.status to it.textRes })
        assertEquals(Status.OK to R.string.trouble_account_ok_until, xtream(PlaylistCheck.Outcome.OK, now + 30 * 86400).let { it.status to it.textRes })
        assertEquals(R.string.trouble_account_expired, xtream(PlaylistCheck.Outcome.EXPIRED, 0).textRes)
        assertEquals(Fix.EDIT_PLAYLIST, xtream(PlaylistCheck.Outcome.BAD_LOGIN, null).fix)
        assertEquals(R.string.trouble_account_timeout, TroubleshootLogic.account(null, now).textRes)
        assertEquals(R.string.trouble_internet_captive, TroubleshootLogic.internet(true, false, false, true).textRes)
        assertEquals(Status.WARN, TroubleshootLogic.internet(true, true, false, false).status)
        val all = listOf(TroubleshootLogic.battery(true), TroubleshootLogic.battery(false), TroubleshootLogic.channels(null),
            TroubleshootLogic.channels(0), TroubleshootLogic.skippedNoPlaylist(), TroubleshootLogic.notifications(33, false, true))
        assertEquals(4, TroubleshootLogic.issueCount(all))
    }
}
