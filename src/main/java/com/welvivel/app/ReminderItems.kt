package com.welvivel.app

/** Loads the next three upcoming reminders; empty when reading them fails. */
internal class ReminderItems(private val activity: HomeActivity) {
    fun load(): List<Reminder> = try {
        Reminders(activity).upcoming(3)
    } catch (t: Throwable) {
        emptyList()
    }
}
