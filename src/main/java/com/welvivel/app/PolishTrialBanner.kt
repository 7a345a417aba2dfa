package com.welvivel.app

import java.util.TimeZone

/**
 * When does the quiet trial-countdown line appear?
 *
 * Only while the account is not unlocked, the days left are at most [LAST_DAYS], and the owner has
 * not dismissed it today. Dismissing is per local calendar day, so the line returns the next day.
 */
object PolishTrialBanner {

  /** The line shows once the days left drop to this number or below. */
  const val LAST_DAYS = 3L

  /**
   * The current local calendar day as a day-of-epoch number (in local wall-clock time).
   * [nowMs]/[tz] are parameters so a caller can pass a known instant and timezone.
   */
  fun today(nowMs: Long = System.currentTimeMillis(), tz: TimeZone = TimeZone.getDefault()): Long =
    Math.floorDiv(nowMs + tz.getOffset(nowMs), 86_400_000L)

  /**
   * Should the line be visible right now? [unlocked] hides it always; [daysLeft] is the number of
   * days until expiry; [dismissedDay] is the day the owner last tapped it away and [today] is the
   * day to compare against. A dismissed line stays gone for that whole calendar day.
   */
  fun shouldShow(unlocked: Boolean, daysLeft: Long, dismissedDay: Long, today: Long): Boolean {
    if (unlocked) return false
    // Zero or negative days left still show the line: 3 shows, 4 does not.
    if (daysLeft > LAST_DAYS) return false
    // Only an exact day match hides it; a dismissal stored for today - 1 no longer counts.
    return dismissedDay != today
  }
}
