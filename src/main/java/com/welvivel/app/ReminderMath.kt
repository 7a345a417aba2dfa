package com.welvivel.app

import org.json.JSONArray
import org.json.JSONObject

object ReminderMath {

    /** Minimale vensterlengte vanaf Android 12 (API 31). */
    const val MIN_WINDOW_ANDROID_12_MS = 10L * 60 * 1000

    /** Standaard voorsprong van het alarm vóór de start. */
    const val LEAD_MS = 2L * 60 * 1000

    /** ID = streamKey@startEpoch: zelfde programma, andere zender ⇒ twee herinneringen. */
    fun idFor(streamKey: String, startEpoch: Long): String = "$streamKey@$startEpoch"

    /**
     * Used as both the notification id and the PendingIntent request code, so the same reminder id
     * always maps to the same slot.
     */
    fun requestCode(id: String): Int = id.hashCode()

    /**
     * Het alarmvenster voor een herinnering: begint max([LEAD_MS], [minWindowMs])
     * vóór de start en loopt tot de start. Ligt dat begin niet meer in de
     * toekomst, dan begint het 1 seconde na nu en duurt het minstens 60 seconden.
     */
    fun window(
        startEpochSec: Long,
        nowMs: Long,
        minWindowMs: Long
    ): Window {
        // Example: start 20:00 on API 31+ gives a length of 10 min, so the window is 19:50 to
        // 20:00. Below API 31 the length is LEAD_MS (2 min), so 19:58 to 20:00.
        val startMs = startEpochSec * 1000L
        val windowLen = maxOf(LEAD_MS, minWindowMs)
        val windowStart = startMs - windowLen
        // Strict >: a window start equal to now takes the late branch.
        return if (windowStart > nowMs) {
            Window(windowStart, windowLen)
        } else {
            // Bijna gestart: venster begint 1 seconde na nu, minstens 60 seconden lang.
            val earliest = nowMs + 1000L
            // Example: 30 s before start, start minus earliest is 29 s, so the length is raised to
            // 60 s and the window runs past the start. After the start the difference is negative
            // and 60 s is used.
            val len = maxOf(60_000L, startMs - earliest)
            Window(earliest, len)
        }
    }

    /** Dodemans-marge: een rij is vervallen pas EXPIRE_GRACE_SEC na de starttijd. */
    const val EXPIRE_GRACE_SEC = 10L * 60

    /** Standaard maximum aantal herinneringen voor [upcoming]. */
    const val MAX_HOME = 3

    /** Vervallen: de start ligt meer dan EXPIRE_GRACE_SEC in het verleden. */
    fun isExpired(r: Reminder, nowSec: Long): Boolean =
        r.startEpoch + EXPIRE_GRACE_SEC < nowSec

    /** De lijst zonder vervallen herinneringen. */
    fun withoutExpired(list: List<Reminder>, nowSec: Long): List<Reminder> =
        list.filter { !isExpired(it, nowSec) }

    /** Toekomstige herinneringen, gesorteerd op starttijd, hooguit [max]. */
    fun upcoming(
        list: List<Reminder>,
        nowSec: Long,
        max: Int = MAX_HOME
    ): List<Reminder> = list
        .filter { it.startEpoch > nowSec }
        .sortedBy { it.startEpoch }
        .take(max)

    /** Verschil in kalenderdagen tussen start en nu, in lokale tijd. */
    fun dayOffset(startMs: Long, startOffMs: Long, nowMs: Long, nowOffMs: Long): Long =
        Math.floorDiv(startMs + startOffMs, DAY_MS) -
            Math.floorDiv(nowMs + nowOffMs, DAY_MS)

    /**
     * Fixed 24-hour day. dayOffset adds each offset before dividing, so it counts local days.
     * floorDiv rounds down, so times before the epoch still land in the right day.
     */
    private const val DAY_MS = 86_400_000L

    /** Start ligt nog in de toekomst. */
    fun isFuture(startEpochSec: Long, nowSec: Long): Boolean =
        startEpochSec > nowSec

    /** Nieuwe herinnering voor [title] op [channel]. */
    fun create(channel: Channel, title: String, startEpoch: Long): Reminder {
        val key = StreamKey.of(channel.url)
        return Reminder(
            id = idFor(key, startEpoch),
            streamKey = key,
            channelUrl = channel.url,
            channelName = channel.name,
            channelLogo = channel.logo,
            channelGroup = channel.group,
            title = title,
            startEpoch = startEpoch
        )
    }

    /** Toevoegen-of-vervangen op id. */
    fun upsert(list: List<Reminder>, r: Reminder): List<Reminder> =
        list.filter { it.id != r.id } + r

    /** Serialiseert de lijst naar een JSON-array. */
    fun toJson(list: List<Reminder>): String {
        // A null logo or group is written as an empty string. fromJson maps blank back to null, so
        // a round trip keeps null.
        val arr = JSONArray()
        list.forEach { r ->
            arr.put(
                JSONObject()
                    .put("id", r.id)
                    .put("streamKey", r.streamKey)
                    .put("url", r.channelUrl)
                    .put("name", r.channelName)
                    .put("logo", r.channelLogo ?: "")
                    .put("group", r.channelGroup ?: "")
                    .put("title", r.title)
                    .put("startEpoch", r.startEpoch)
            )
        }
        return arr.toString()
    }

    /**
     * Leest een lijst uit JSON. Ongeldige rijen worden overgeslagen; bij een
     * dubbele id wint de laatste. Bij een fout: lege lijst.
     */
    fun fromJson(text: String?): List<Reminder> {
        // Null, empty or whitespace-only text returns an empty list without parsing.
        if (text.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(text)
            // A later duplicate id overwrites the value but keeps the position of the first
            // occurrence.
            val out = LinkedHashMap<String, Reminder>()
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped.
                val o = arr.optJSONObject(i) ?: continue
                val key = o.optString("streamKey")
                val url = o.optString("url")
                val start = o.optLong("startEpoch", 0L)
                // A missing or non-numeric startEpoch reads as 0 and is dropped, like any start of
                // 0 or less.
                if (key.isBlank() || url.isBlank() || start <= 0) continue
                // A blank id is rebuilt from key and start, matching idFor.
                val id = o.optString("id").ifBlank { idFor(key, start) }
                out[id] = Reminder(
                    id, key, url,
                    o.optString("name"),
                    o.optString("logo").takeIf { it.isNotBlank() },
                    o.optString("group").takeIf { it.isNotBlank() },
                    o.optString("title"),
                    start
                )
            }
            out.values.toList()
        } catch (e: Throwable) {
            // A malformed outer array drops the whole list, not just one row.
            emptyList()
        }
    }

    /** Programma is gestart. */
    fun hasStarted(startEpochSec: Long, nowSec: Long): Boolean =
        nowSec >= startEpochSec

    /** Minimale vensterlengte voor de gegeven SDK-versie (Android 12 = API 31). */
    fun minWindowMs(sdkInt: Int): Long =
        if (sdkInt >= 31) MIN_WINDOW_ANDROID_12_MS else 0L

    /** Alarmvenster: begin en lengte in ms. */
    data class Window(val startMs: Long, val lengthMs: Long)
}
