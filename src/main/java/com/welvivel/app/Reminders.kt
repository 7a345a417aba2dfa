/*
 * Keeps programme reminders as one JSON list in SharedPreferences and sets one windowed wake-up
 * alarm per reminder, keyed by its id. Every read goes through all(), which hides expired entries
 * without deleting them; only writes drop them from storage. add, remove, consume and
 * rescheduleAll change the list under the shared LOCK, then schedule or cancel the alarm outside
 * it. add and rescheduleAll schedule alarms; remove cancels one.
 */
package com.welvivel.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build

/**
 * Bewaart programma-herinneringen in SharedPreferences en plant per herinnering een alarm via
 * [AlarmManager]. Bij afgaan handelt [ReminderReceiver] de herinnering af.
 */
class Reminders(context: Context) {

    /**
     * The application context is kept, so an instance holding it does not pin an activity.
     */
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun nowSec() = System.currentTimeMillis() / 1000

    /**
     * Expired entries are filtered on every read but stay stored until the next save.
     */
    fun all(): List<Reminder> = synchronized(LOCK) {
        ReminderMath.withoutExpired(ReminderMath.fromJson(prefs.getString(KEY_LIST, null)), nowSec())
    }

    fun ids(): Set<String> = all().map { it.id }.toSet()

    fun find(id: String): Reminder? = all().find { it.id == id }

    fun upcoming(max: Int = ReminderMath.MAX_HOME): List<Reminder> = ReminderMath.upcoming(all(), nowSec(), max)

    /** Bewaart en plant. `true` als het alarm is ingepland. */
    fun add(r: Reminder): Boolean {
        // Calling all() inside the lock is fine, because Kotlin monitors are reentrant. The saved
        // list therefore also loses expired entries.
        synchronized(LOCK) { save(ReminderMath.upsert(all(), r)) }
        AppLog.i("UI", "Herinnering gezet: \"${r.title}\" op \"${r.channelName}\"")
        return schedule(r)
    }

    fun remove(id: String) {
        synchronized(LOCK) { save(all().filterNot { it.id == id }) }
        cancel(id)
        AppLog.i("UI", "Herinnering verwijderd")
    }

    /**
     * Knipt de herinnering weg bij afgaan en geeft hem terug (of null). Verlopen herinneringen
     * worden daarbij ook opgeruimd.
     */
    fun consume(id: String): Reminder? = synchronized(LOCK) {
        // Reads the raw list rather than all(), so a reminder that has just passed its time is
        // still found and returned when its alarm fires.
        val stored = ReminderMath.fromJson(prefs.getString(KEY_LIST, null))
        val reminder = stored.find { it.id == id }
        val list = stored.filterNot { it.id == id }
        save(ReminderMath.withoutExpired(list, nowSec()))
        reminder
    }

    /**
     * Ruimt verlopen op en plant alle bewaarde (niet-verlopen) herinneringen opnieuw in. Geeft het
     * aantal gelukt ingeplande herinneringen terug.
     */
    fun rescheduleAll(): Int {
        val list = synchronized(LOCK) {
            val cleaned = all()
            save(cleaned)
            cleaned
        }
        var scheduled = 0
        for (r in list) {
            if (schedule(r)) scheduled++
        }
        if (list.isNotEmpty()) {
            AppLog.i("UI", "Herinneringen ingepland: $scheduled van ${list.size}")
        }
        return scheduled
    }

    private fun save(list: List<Reminder>) {
        // apply() writes in the background; a failure here is only logged, and scheduling still
        // proceeds.
        runCatching { prefs.edit().putString(KEY_LIST, ReminderMath.toJson(list)).apply() }
            .onFailure { AppLog.w("UI", "Herinneringen bewaren mislukt: ${it.javaClass.simpleName}") }
    }

    private fun pendingIntent(id: String, flags: Int): PendingIntent? = runCatching {
            val intent = Intent(app, ReminderReceiver::class.java)
                .setAction(ACTION_FIRE)
                .setData(Uri.parse("welvivel-reminder://${Uri.encode(id)}"))
                .putExtra(EXTRA_ID, id)
            PendingIntent.getBroadcast(
                app, ReminderMath.requestCode(id), intent, flags or PendingIntent.FLAG_IMMUTABLE,
            )
        }.getOrNull()

    private fun schedule(r: Reminder): Boolean = runCatching {
            val am = app.getSystemService(AlarmManager::class.java) ?: return@runCatching false
            // FLAG_UPDATE_CURRENT reuses the id's existing PendingIntent. Setting an alarm with an
            // equal PendingIntent replaces the old alarm instead of adding a second one.
            val pi = pendingIntent(r.id, PendingIntent.FLAG_UPDATE_CURRENT) ?: return@runCatching false
            val window = ReminderMath.window(
                r.startEpoch, System.currentTimeMillis(), ReminderMath.minWindowMs(Build.VERSION.SDK_INT)
            )
            // Venster-alarm: vereist geen toestemming voor exacte alarmen.
            am.setWindow(AlarmManager.RTC_WAKEUP, window.startMs, window.lengthMs, pi)
            true
        }.getOrElse {
            AppLog.w("UI", "Herinnering inplannen mislukt: ${it.javaClass.simpleName}")
            false
        }

    private fun cancel(id: String) {
        runCatching {
            // FLAG_NO_CREATE returns null when no matching intent exists, so an unscheduled id
            // cancels nothing.
            pendingIntent(id, PendingIntent.FLAG_NO_CREATE)?.let { pi ->
                app.getSystemService(AlarmManager::class.java)?.cancel(pi)
                pi.cancel()
            }
        }.onFailure { AppLog.w("UI", "Herinnering annuleren mislukt: ${it.javaClass.simpleName}") }
    }

    companion object {
        private const val PREFS = "reminders"
        private const val KEY_LIST = "list"
        /**
         * Lives in the companion so every Reminders instance serialises on the same lock.
         */
        private val LOCK = Any()

        const val ACTION_FIRE = "com.welvivel.app.REMINDER_FIRE"
        const val EXTRA_ID = "reminder_id"
    }
}
