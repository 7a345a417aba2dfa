/*
 * Handles alarm and system broadcasts. On boot or app update, it registers all stored reminders
 * again. On the fire action, it gets the reminder by id through consume and drops it if it has
 * expired. Otherwise it posts a notification whose tap opens home with a player for that channel
 * on top. Failures are caught and logged rather than thrown out of onReceive.
 */
package com.welvivel.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat


/**
 * ReminderReceiver: het alarm vuurt → we tonen de melding.
 * Bij BOOT_COMPLETED en MY_PACKAGE_REPLACED plannen we alle herinneringen opnieuw in.
 */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        try {
            when (intent?.action) {
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED -> {
                    Reminders(context).rescheduleAll()
                }
                Reminders.ACTION_FIRE -> {
                    val id = intent.getStringExtra(Reminders.EXTRA_ID) ?: return
                    // There is nothing to show when the intent has no id or consume yields no
                    // reminder for it.
                    val reminder = Reminders(context).consume(id) ?: return
                    // Vervallen herinneringen niet meer melden.
                    if (ReminderMath.isExpired(reminder, System.currentTimeMillis() / 1000)) {
                        return
                    }
                    show(context, reminder)
                }
            }
        } catch (t: Throwable) {
            AppLog.w("UI", "Herinnering verwerken mislukt: ${t.javaClass.simpleName}")
        }
    }

    private fun show(context: Context, r: Reminder) {
        // On Android 13 and later, the post is skipped and logged when the notification permission
        // is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            AppLog.w("UI", "Herinnering niet getoond: geen toestemming voor meldingen")
            return
        }
        // The channel must exist before notifying, or the system will not display the notification
        // on versions that use channels.
        ensureChannel(context)
        val nowSec = System.currentTimeMillis() / 1000
        val time = ReminderFormat.time(r.startEpoch)
        // Al gestart: andere titeltekst.
        val title = context.getString(
            if (ReminderMath.hasStarted(r.startEpoch, nowSec))
                R.string.reminder_notif_title_started else R.string.reminder_notif_title,
            r.title
        )
        val text = context.getString(R.string.reminder_notif_text, r.channelName, time)

        val watch = watchIntent(context, r)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_reminder_bell)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setWhen(r.startEpoch * 1000)
            .setShowWhen(true)
            .also { b ->
                if (watch != null) {
                    b.setContentIntent(watch)
                    b.addAction(
                        R.drawable.ic_live, context.getString(R.string.reminder_action_watch), watch
                    )
                }
            }
            .build()
        try {
            // The notification id is the same hash as the alarm request code. A second fire for
            // the same reminder replaces its notification instead of adding one.
            NotificationManagerCompat.from(context).notify(ReminderMath.requestCode(r.id), notification)
            AppLog.i("UI", "Herinnering getoond: \"${r.title}\"")
        } catch (e: SecurityException) {
            AppLog.w("UI", "Herinnering niet getoond: meldingen geweigerd")
        }
    }

    /**
     * Tik op de melding: HomeActivity met daarbovenop de player voor deze zender.
     * De zichtbare zenderlijst wordt rond PlayerLauncher.intent bewaard en teruggezet.
     */
    private fun watchIntent(context: Context, r: Reminder): PendingIntent? = try {
        val url = StreamKey.withCredentials(r.channelUrl, Xtream.fromPrefs(context))
        val channel = Channel(r.channelName, url, r.channelGroup, r.channelLogo)
        // PlayerLauncher.intent is given a one-channel list, and the earlier ChannelStore.visible
        // is put back so that list does not stay visible.
        val before = ChannelStore.visible
        val player = PlayerLauncher.intent(context, listOf(channel), 0)
        ChannelStore.visible = before
        // With NEW_TASK and CLEAR_TASK, home becomes the root of a fresh task, so pressing back
        // from the player lands on home.
        val home = Intent(context, HomeActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // FLAG_UPDATE_CURRENT with the per-reminder request code refreshes the extras of an
        // existing PendingIntent. FLAG_IMMUTABLE is required from Android 12.
        PendingIntent.getActivities(
            context, ReminderMath.requestCode(r.id),
            arrayOf(home, player),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    } catch (e: Throwable) {
        // Any failure while building the intent yields null, and show then posts the notification
        // without a tap action.
        null // zonder deep-intent verschijnt gewoon de melding
    }

    private fun ensureChannel(context: Context) {
        try {
            val mgr = context.getSystemService(NotificationManager::class.java) ?: return
            // An existing channel is left untouched, so its name and description are only set on
            // first creation.
            if (mgr.getNotificationChannel(CHANNEL_ID) != null) return
            mgr.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.reminder_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply { description = context.getString(R.string.reminder_channel_desc) }
            )
        } catch (t: Throwable) {
            AppLog.w("UI", "Meldingskanaal Herinneringen aanmaken mislukt: ${t.javaClass.simpleName}")
        }
    }

    companion object {
        /**
         * The builder in show posts to this id.
         */
        const val CHANNEL_ID = "reminders"
    }
}
