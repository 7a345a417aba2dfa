/*
 * Checks the pure rules behind the programme guide and its reminders, with no Android runtime and
 * only hand-picked times. GuideMath is driven with millisecond instants and UTC offsets to pin the
 * slot alignment, minute-to-pixel placement, row culling and zoom steps. GuideFilter and the short
 * EPG fetch are checked through a lambda that records each request URL and answers with a canned
 * listing. ReminderMath is checked for alarm windows, expiry, ordering and its JSON round trip.
 */
package com.welvivel.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The guide's window, zoom and filter rules and the reminder rules they rest on. */
class GuideRulesTest {
    /**
     * One minute in milliseconds, the unit most expectations below are written in.
     */
    private val min = 60_000L

    @Test fun windowAlignsToTheLocalSlotAndPlacesByMinute() {
        // 05:02 UTC is 10:47 at +5:45; the window starts at 10:30 local = 04:45 UTC, not at 05:00 UTC.
        assertEquals(285 * min, GuideMath.windowStart(302 * min, 345 * min))
        // The slot is floored toward negative infinity, so one millisecond before the epoch falls
        // in the slot that starts 30 minutes earlier, not in the slot at zero.
        assertEquals(-30 * min, GuideMath.windowStart(-1, 0))
        // Minutes since the window start times pixels per minute: 30 × 4 = 120.
        assertEquals(120, GuideMath.xFor(30 * min, 0, 4f))
        assertTrue(GuideMath.isNow(0, 10, 0))
        // The end instant is exclusive, so a programme is no longer airing at the moment it ends.
        assertFalse(GuideMath.isNow(0, 10, 10))
        // Rows 5 to 7 fill pixels 500 to 800, and the returned range reaches past them on both
        // sides.
        assertEquals(3..8, GuideMath.visibleRows(500, 300, 100, 100, 20))
        // A viewport much taller than six rows is clipped to the last index, count − 1 = 5.
        assertEquals(0..5, GuideMath.visibleRows(0, 2000, 28, 56, 6))
        // With no rows the range is empty, not 0..-1 read as one row.
        assertTrue(GuideMath.visibleRows(0, 100, 10, 10, 0).isEmpty())
    }

    @Test fun zoomStepsClampAndPickTheRulerSlot() {
        assertEquals(1.5f, GuideMath.nextZoom(1f, 1))
        // A value a hair below a step counts as that step, so 1.499 moves on to 2 instead of
        // landing on 1.5.
        assertEquals(2f, GuideMath.nextZoom(1.499f, 1))
        assertEquals(0.75f, GuideMath.nextZoom(1f, -1))
        // Zoom stops at 4 going up and at 0.5 going down rather than stepping past the ends.
        assertEquals(4f, GuideMath.nextZoom(4f, 1))
        assertEquals(0.5f, GuideMath.nextZoom(0.5f, -1))
        // NaN, as a bad stored value would give, falls back to 1.
        assertEquals(1f, GuideMath.clampZoom(Float.NaN))
        assertEquals(4f, GuideMath.clampZoom(9f))
        assertEquals(30 * min, GuideMath.rulerSlotMs(1f))
        // At zoom 1.5 the ruler ticks every 15 minutes instead of 30.
        assertEquals(15 * min, GuideMath.rulerSlotMs(1.5f))
    }

    @Test fun adultFilterHidesOnlyExplicitMarks() {
        // The third argument carries the group text that the filter reads for adult marks.
        val list = listOf(
            Channel("A", "u1", "XXX Adults"), Channel("B", "u2", "Films 18+"), Channel("C", "u3", adult = true),
            Channel("D", "u4", "Maxxxi"), Channel("E", "u5", null),
        )
        // Only explicit marks hide a channel: "XXX" as a word, "18+", or the adult flag; "Maxxxi"
        // only contains the letters and stays, and a null group stays.
        assertEquals(listOf("D", "E"), GuideFilter.visible(list, true).map { it.name })
        // With the filter off every channel is returned, hidden ones included.
        assertEquals(5, GuideFilter.visible(list, false).size)
    }

    @Test fun shortEpgAsksForAFewProgrammesAndWidensOnceForAListThatEnded() {
        val now = 1_700_000_000_000L
        // Timestamps are in seconds; this single programme ended an hour before now, so the short
        // answer holds nothing current or upcoming.
        val ended = """{"epg_listings":[{"title":"T","start_timestamp":"${now / 1000 - 7200}","stop_timestamp":"${now / 1000 - 3600}"}]}"""
        val limits = ArrayList<Long>()
        // The fake fetcher records the limit query parameter of every request and always answers
        // with the ended listing.
        Epg.fetchWith(Xtream.Credentials("http://h", "u", "p"), "101", now) { limits += it.substringAfter("limit=").toLong(); ended }
        assertEquals(2, limits.size)
        // Two requests only: a small first limit, then one wider retry no larger than 100, so a
        // stale answer is never retried again.
        assertTrue(limits.toString(), limits[0] in 1..10 && limits[1] in limits[0] + 1..100)
    }

    @Test fun reminderWindowExpiryAndOrder() {
        val start = 100_000L
        // minWindowMs gives 10 minutes for 31 and 2 minutes for 30; the window always ends at the
        // programme start (start × 1000 − length).
        assertEquals(ReminderMath.Window(start * 1000 - 10 * min, 10 * min), ReminderMath.window(start, 0, ReminderMath.minWindowMs(31)))
        assertEquals(ReminderMath.Window(start * 1000 - 2 * min, 2 * min), ReminderMath.window(start, 0, ReminderMath.minWindowMs(30)))
        // Almost started: from one second after now, at least a minute long.
        assertEquals(ReminderMath.Window(start * 1000 - 29_000, 60_000), ReminderMath.window(start, start * 1000 - 30_000, 0))
        // Reminder ids are the stream key joined to the start in seconds by "@".
        val r = Reminder("k@$start", "k", "u", "N", null, null, "T", start)
        assertFalse(ReminderMath.isExpired(r, start + 600))
        // Expiry is in seconds: a reminder still counts 600 s after its start and is expired at
        // 601.
        assertTrue(ReminderMath.isExpired(r, start + 601))
        val later = r.copy(id = "k@${start + 9}", startEpoch = start + 9)
        // Given now = 10 s, the entry starting at 5 is dropped and the rest come back sorted by
        // start.
        assertEquals(listOf(r, later), ReminderMath.upcoming(listOf(later, r, r.copy(id = "x", startEpoch = 5)), 10))
        // 23:00 to 02:00 with zero offsets falls on the following day, giving an offset of 1.
        assertEquals(1L, ReminderMath.dayOffset(23 * 3600_000L, 2 * 3600_000L, 0, 0))
    }

    @Test fun reminderStoreSkipsBadRowsAndKeepsTheLastDuplicate() {
        val a = Reminder("k@5", "k", "u", "N", "logo", null, "T", 5)
        // dropLast(1) strips the closing bracket so three bad rows can be appended: a zero start,
        // an empty stream key and a bare number.
        val json = ReminderMath.toJson(listOf(a, a.copy(title = "T2"))).dropLast(1) +
            """,{"streamKey":"k","url":"u","startEpoch":0},{"streamKey":"","url":"u","startEpoch":9},7]"""
        // Bad rows are skipped and two rows with the same id collapse to the later one, "T2".
        assertEquals(listOf(a.copy(title = "T2")), ReminderMath.fromJson(json))
        // Malformed JSON yields an empty list rather than an exception.
        assertEquals(emptyList<Reminder>(), ReminderMath.fromJson("{"))
        // upsert replaces an existing reminder with the same id instead of adding a second one.
        assertEquals(listOf(a), ReminderMath.upsert(listOf(a.copy(title = "old")), a))
    }
}
