/*
 * Stores event reminders (SharedPreferences xtv_event_reminders, one JSON list) and arms one
 * AlarmManager alarm per reminder, which EventReminderReceiver receives as
 * com.dortanor.xtv.EVENT_REMINDER with the extras id and lead. rearm re-arms the stored reminders
 * after boot or an update and drops those whose event has started. The active profile name is kept
 * so the notification can address the viewer.
 */
package com.dortanor.xtv.data.reminders

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

object EventReminders {
    private const val PREFS = "xtv_event_reminders"
    private const val KEY_ITEMS = "items"
    private const val KEY_PROFILE = "active_profile_name"
    private const val ACTION = "com.dortanor.xtv.EVENT_REMINDER"
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(EventReminder.serializer())

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun setActiveProfileName(context: Context, name: String?) {
        prefs(context).edit().apply { if (name.isNullOrBlank()) remove(KEY_PROFILE) else putString(KEY_PROFILE, name) }.apply()
    }

    /** Stored reminders; one stored without a profile name takes the active one. */
    @Synchronized
    fun all(context: Context): List<EventReminder> {
        val stored = prefs(context).getString(KEY_ITEMS, null) ?: return emptyList()
        val profile = prefs(context).getString(KEY_PROFILE, null)
        return runCatching { json.decodeFromString(serializer, stored) }.getOrDefault(emptyList())
            .map { if (it.profileName == null) it.copy(profileName = profile) else it }
    }

    /** Notification title and body, e.g. ("Final", "Ana, Copa · empieza en 30 minutos · Canal 5"). */
    fun messageFor(reminder: EventReminder): Pair<String, String> {
        val lead = if (reminder.leadMinutes == 1) "1 minuto" else "${reminder.leadMinutes} minutos"
        val details = listOfNotNull(
            reminder.competition.takeIf { it.isNotBlank() },
            "empieza en $lead",
            reminder.channelName?.takeIf { it.isNotBlank() },
        ).joinToString(" · ")
        val body = reminder.profileName?.takeIf { it.isNotBlank() }?.let { "$it, $details" }
            ?: details.replaceFirstChar { it.uppercase() }
        return reminder.title to body
    }

    @Synchronized
    fun cancel(context: Context, eventId: String, leadMinutes: Int) {
        alarmManager(context)?.cancel(pendingIntent(context, eventId, leadMinutes))
        save(context, all(context).filterNot { it.eventId == eventId && it.leadMinutes == leadMinutes })
    }

    /** Re-arms every stored reminder whose event has not started; the others are dropped. */
    @Synchronized
    fun rearm(context: Context) {
        val now = System.currentTimeMillis()
        val (pending, past) = all(context).partition { it.kickoffMillis > now }
        if (past.isNotEmpty()) save(context, pending)
        pending.forEach { reminder ->
            val triggerAt = reminder.triggerMillis.coerceAtLeast(now)
            alarmManager(context)?.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAt,
                pendingIntent(context, reminder.eventId, reminder.leadMinutes),
            )
        }
    }

    private fun save(context: Context, reminders: List<EventReminder>) {
        prefs(context).edit().putString(KEY_ITEMS, json.encodeToString(serializer, reminders)).apply()
    }

    private fun alarmManager(context: Context) = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager

    private fun pendingIntent(context: Context, eventId: String, leadMinutes: Int): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            "$eventId#$leadMinutes".hashCode(),
            Intent(context, EventReminderReceiver::class.java)
                .setAction(ACTION)
                .putExtra("id", eventId)
                .putExtra("lead", leadMinutes),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
}
