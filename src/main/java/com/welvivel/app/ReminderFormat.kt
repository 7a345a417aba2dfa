/*
 * Formats reminder start times as local "HH:mm" text, optionally as a start–end range, and
 * prefixes a day label: today, tomorrow, or an abbreviated weekday and date. Both public builders
 * go through day, which compares calendar days in the default time zone.
 */
package com.welvivel.app

import android.content.Context

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object ReminderFormat {
    fun time(epochSec: Long): String =
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(epochSec * 1000))

    /** "Vandaag/Morgen/<di 20 mei> 20:10-21:30" */
    fun dayAndRange(context: Context, startEpoch: Long, endEpoch: Long, nowMs: Long): String {
        val timePart = context.getString(
            R.string.reminder_time_range, time(startEpoch), time(endEpoch)
        )
        return day(context, startEpoch, nowMs, timePart)
    }

    /** Dag plus één tijd. */
    fun dayAndTime(context: Context, startEpoch: Long, nowMs: Long): String =
        day(context, startEpoch, nowMs, time(startEpoch))

    private fun day(
        context: Context,
        startEpoch: Long,
        nowMs: Long,
        timePart: String
    ): String {
        val startMs = startEpoch * 1000
        val zone = TimeZone.getDefault()
        // The offsets are taken separately for start and now so that a daylight-saving change
        // between them still puts each instant on its own local day.
        val startOff = zone.getOffset(startMs).toLong()
        val nowOff = zone.getOffset(nowMs).toLong()
        // Past days (negative) and days two or more ahead get the localized date.
        return when (ReminderMath.dayOffset(startMs, startOff, nowMs, nowOff)) {
            0L -> context.getString(R.string.reminder_today, timePart)
            1L -> context.getString(R.string.reminder_tomorrow, timePart)
            else -> SimpleDateFormat("EEE d MMM", Locale.getDefault())
                .format(Date(startMs)) + " " + timePart
        }
    }
}
