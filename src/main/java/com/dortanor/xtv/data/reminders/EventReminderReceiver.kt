/*
 * Handles two kinds of broadcasts: a reminder alarm carrying an event id and a lead time, and boot
 * or package-replacement broadcasts, which are handed to EventReminders.rearm. For an alarm, fire
 * finds the matching stored reminder and builds its text with EventReminders.messageFor. It then
 * makes sure the notification channel exists and posts a notification that opens the app's launch
 * activity. Finally, it removes the reminder from the store.
 */
package com.dortanor.xtv.data.reminders

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Posts a notification when a scheduled event reminder fires, and re-arms the
 * stored reminders after boot or after the app package is replaced.
 */
class EventReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "com.dortanor.xtv.EVENT_REMINDER" -> {
                // A broadcast without an id is ignored; a missing lead extra defaults to 30, so it
                // can only match a stored reminder whose lead is 30 minutes.
                val eventId = intent.getStringExtra("id") ?: return
                val leadMinutes = intent.getIntExtra("lead", 30)
                fire(context, eventId, leadMinutes)
            }

            // Any other action matches no branch and does nothing.
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            -> EventReminders.rearm(context)
        }
    }

    private fun fire(context: Context, eventId: String, leadMinutes: Int) {
        // Only a stored reminder matching both the event and the lead time is shown.
        val reminder = EventReminders.all(context).firstOrNull {
            it.eventId == eventId && it.leadMinutes == leadMinutes
        } ?: return
        val (title, body) = EventReminders.messageFor(reminder)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating the channel on every fire leaves an existing one in place; its id must
            // equal the one passed to the builder below.
            manager.createNotificationChannel(
                NotificationChannel(
                    "xtv_event_reminders",
                    "Recordatorios de eventos",
                    NotificationManager.IMPORTANCE_HIGH,
                ),
            )
        }
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // The request code is the event id's hash, so reminders for one event at different lead
        // times share one PendingIntent, which FLAG_UPDATE_CURRENT refreshes.
        val pending = PendingIntent.getActivity(
            context,
            eventId.hashCode(),
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, "xtv_event_reminders")
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        try {
            // The notification id combines event and lead, e.g. "e1#30" versus "e1#10", so two
            // leads for one event post separate notifications instead of replacing each other.
            NotificationManagerCompat.from(context).notify("$eventId#$leadMinutes".hashCode(), notification)
        } catch (_: Throwable) {
            // Posting may fail, e.g. without notification permission; the reminder is still cleared below.
        }
        // The reminder has fired; drop it from the stored set.
        EventReminders.cancel(context, eventId, leadMinutes)
    }
}
