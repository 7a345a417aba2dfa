/*
 * Drives the real guide screen against a local IPTV stub server under Robolectric and follows a
 * reminder from the guide through its alarm to its notification. Each test starts a fresh stub,
 * points the playlist_url setting at it and empties the static caches that earlier tests leave
 * behind, so results never depend on test order. The guide is reached the way a user reaches it,
 * through Home's navigation intent, and background loads are awaited by alternately draining the
 * main looper and sleeping. Reminder alarms are fired by sending their PendingIntent directly, and
 * the notification's back-stack intents are then fed into PlayerActivity, also when the trial has
 * lapsed.
 */
package com.welvivel.app

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import com.welvivel.stubs.IptvStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The guide screen against the IPTV stand-in, and the reminder it sets firing as a notification. */
@RunWith(RobolectricTestRunner::class)
class GuideTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use reads the current shadow of the alarm service instead of one captured
     * at construction.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private lateinit var stub: IptvStub

    @Before fun setUp() {
        stub = IptvStub().apply { start() }
        // commit, not apply, so the URL is on disk before any activity reads it.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("playlist_url", stub.xtreamUrl()).commit()
        // EPG state is static and would otherwise carry day tables and credentials from another
        // test or stub port.
        EpgCache.clearForTest()
        EpgLoader.resetCreds()
        // Live TV tests run before this one leave their list, its guide siblings and the external guides in memory.
        ChannelStore.all = emptyList()
        EpgSiblings.register(emptyList())
        ExternalEpg.clearForTest()
    }

    @After fun tearDown() = stub.stop()

    /**
     * About two seconds of alternate looper draining and sleeping, so results posted back from
     * background threads reach the views.
     */
    private fun idle() = repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }

    /**
     * Collects every TextView's text depth first; any leaf that is neither a TextView nor a
     * ViewGroup makes the cast throw.
     */
    private fun texts(v: View): List<String> =
        if (v is TextView) listOf(v.text.toString()) else (v as ViewGroup).children.flatMap { texts(it) }.toList()

    /** Opens the guide the way Home does and waits for the channels and the day tables. */
    private fun openGuide(): GuideActivity {
        // Home is built first so the guide receives exactly the intent Home starts, extras
        // included.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.navGuide).performClick()
        val guide = Robolectric.buildActivity(GuideActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        idle()
        return guide
    }

    /**
     * Finds a programme block by its "title\ntime" text; first() throws when no block matches,
     * which fails the calling test.
     */
    private fun GuideActivity.block(e: Epg.Entry) =
        findViewById<FrameLayout>(R.id.guideGrid).children.filterIsInstance<TextView>().first { it.text == "${e.title}\n${e.time}" }

    @Test fun guideShowsLiveChannelsWithTheirDayTable() {
        val guide = openGuide()
        val names = texts(guide.findViewById(R.id.guideNames))
        assertTrue("Nieuws 24 HD" in names)
        // Channels in the adult category must not get a row.
        assertFalse("Nachtzender" in names) // adult category hidden
        // rich means the full day table was loaded, not just the short current/next answer.
        assertTrue(EpgCache.rich("101"))
        guide.block(Epg.current(EpgCache.get("101")!!)!!)
    }

    @Test fun channelWithoutGuideSaysSoAsSoonAsItsAnswerComes() {
        // The guided channels' day tables are at hand, so Nieuws 24 SD's (empty) answer comes last.
        val now = System.currentTimeMillis() / 1000
        // Seeds every channel that has a guide with a programme spanning now ±1 h, so only 102
        // still needs a network answer.
        for (sid in listOf("101", "103", "201", "202", "301")) {
            EpgCache.put(sid, listOf(Epg.Entry("Nieuws", "00:00", "23:59", "", now - 3600, now + 3600, false)), rich = true)
        }
        val guide = openGuide()
        // Waits for the empty answer for 102 instead of a fixed delay, then drains the looper so
        // the grid redraws.
        assertTrue(waitUntil { EpgLoader.knownEmpty("102") })
        idle()
        // Exactly one row shows the no-guide placeholder; a second one would mean a seeded channel
        // was also treated as empty.
        assertEquals(1, guide.findViewById<FrameLayout>(R.id.guideGrid).children.count { it is TextView && it.text == guide.getString(R.string.guide_no_guide) })
    }

    @Test fun airingProgrammePlaysItsChannelWithTheGuideList() {
        val guide = openGuide()
        // Tapping the programme that is on air plays its channel rather than offering a reminder.
        guide.block(Epg.current(EpgCache.get("101")!!)!!).performClick()
        val play = shadowOf(guide).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        assertEquals("101", Epg.streamId(play.getStringExtra(PlayerLauncher.EXTRA_URL)!!))
        // The player gets the guide's own visible list, one entry per row, so zapping follows the
        // guide.
        assertEquals(texts(guide.findViewById(R.id.guideNames)).size, ChannelStore.visible.size)
    }

    @Test fun zoomWidensTheGridAndIsKept() {
        val guide = openGuide()
        val grid = guide.findViewById<View>(R.id.guideGrid)
        val before = grid.layoutParams.width
        guide.findViewById<View>(R.id.guideZoomIn).performClick()
        // Width scales by the zoom step, 3/2, give or take two pixels of rounding.
        assertNear(before * 3 / 2, grid.layoutParams.width)
        // The new zoom is saved under guide_zoom, so the next opening starts from it.
        assertEquals(1.5f, app.getSharedPreferences("settings", 0).getFloat("guide_zoom", 0f))
    }

    /**
     * Allows two pixels of rounding in either direction.
     */
    private fun assertNear(expected: Int, actual: Int) = assertTrue("$expected ~ $actual", Math.abs(expected - actual) <= 2)

    private fun confirm() {
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Drains the looper so the dialog's action runs before the test checks results.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun futureProgrammeTogglesAReminderWithBell() {
        val guide = openGuide()
        val day = EpgCache.get("101")!!
        // The programme after the one on air, so the tap offers a reminder instead of playback.
        val next = Epg.nextAfter(day, Epg.current(day), System.currentTimeMillis())!!
        guide.block(next).performClick()
        confirm()
        // Reminder ids come from the stream key and the start in seconds, the same id the guide
        // stores.
        val id = ReminderMath.idFor("live:101", next.startEpoch)
        assertTrue(id in Reminders(app).ids())
        // One alarm only, set to go off before the programme starts.
        assertTrue(alarms.scheduledAlarms.single().triggerAtMs < next.startEpoch * 1000)
        // A set reminder shows its bell as the block's start drawable; clearing it removes the
        // bell.
        assertNotNull(guide.block(next).compoundDrawablesRelative[0])
        guide.block(next).performClick()
        confirm()
        assertTrue(Reminders(app).ids().isEmpty())
        // Cancelling the reminder also cancels its alarm.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertNull(guide.block(next).compoundDrawablesRelative[0])
    }

    /**
     * The live path for stream 101 on the current stub, rebuilt each time because the stub changes
     * per test.
     */
    private val reminderUrl get() = "${stub.base}/live/demo/demo123/101.ts"

    /** Sets a reminder for "Journaal" on Nieuws 24 HD, fires its alarm and gives its notification. */
    private fun fireReminder(): Pair<Reminder, android.app.Notification> {
        // Notifications are only posted with this permission granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The programme starts a minute from now, so the reminder is in the future and gets an
        // alarm.
        val r = ReminderMath.create(Channel("Nieuws 24 HD", reminderUrl), "Journaal", System.currentTimeMillis() / 1000 + 60)
        assertTrue(Reminders(app).add(r))
        // Sends the alarm's PendingIntent at once instead of advancing the clock to the trigger
        // time.
        alarms.scheduledAlarms.single().operation!!.send()
        idle()
        // Exactly one notification must have been posted.
        return r to shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
    }

    @Test fun firedReminderNotifiesAndTapOpensPlayerOverHome() {
        val url = reminderUrl
        val (r, n) = fireReminder()
        assertEquals(app.getString(R.string.reminder_notif_title, "Journaal"), n.extras.getCharSequence("android.title").toString())
        // The tap carries two intents, Home beneath Player, so backing out of playback lands on
        // Home.
        val (home, player) = shadowOf(n.contentIntent!!).savedIntents
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        assertEquals(url, player.getStringExtra(PlayerLauncher.EXTRA_URL))
        // Firing consumes the reminder; it is no longer stored.
        assertNull(Reminders(app).find(r.id))
    }

    @Test fun afterTheTrialTheReminderTapOpensTheLockAndNothingPlays() {
        // The last of the back-stack intents is the one that opens the player.
        val player = shadowOf(fireReminder().second.contentIntent!!).savedIntents.last()
        // A trial started eight days ago has lapsed before the tap is replayed.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("trial_start", (System.currentTimeMillis() - 8 * 24 * 3600_000L).toString()).commit()
        val c = Robolectric.buildActivity(PlayerActivity::class.java, player).setup()
        val a = c.get()
        // The player closes straight away and hands over to the lock screen.
        assertTrue(a.isFinishing)
        assertEquals(LockActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertNull(a.findViewById<View>(R.id.playerView)) // nothing set up, so nothing plays
        // The activity is driven through its teardown so it leaves no live state for later tests.
        c.pause().stop().destroy()
    }

    @Test fun bootReschedulesStoredRemindersAndDropsExpired() {
        val ch = Channel("Voetbal TV", "${stub.base}/live/demo/demo123/202.ts")
        val now = System.currentTimeMillis() / 1000
        val live = ReminderMath.create(ch, "Eredivisie live", now + 7200)
        val old = ReminderMath.create(ch, "Voetbalpraat", now - 3600)
        // Written straight into the reminders store as JSON, as a boot would find it, with one
        // reminder two hours ahead and one an hour past.
        app.getSharedPreferences("reminders", Context.MODE_PRIVATE).edit().putString("list", ReminderMath.toJson(listOf(live, old))).commit()
        // The boot broadcast is what makes the app reschedule its stored reminders.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        // The only alarm is for the future reminder, set one Android 12 minimum window before its
        // start.
        assertEquals((now + 7200) * 1000 - ReminderMath.MIN_WINDOW_ANDROID_12_MS, alarms.scheduledAlarms.single().triggerAtMs)
        // The past reminder is also removed from storage, not just skipped.
        assertEquals(listOf(live), ReminderMath.fromJson(app.getSharedPreferences("reminders", 0).getString("list", null)))
    }
}
