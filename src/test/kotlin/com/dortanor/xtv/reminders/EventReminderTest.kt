/*
 * Exercises reminder scheduling under Robolectric: tests write reminders straight into the
 * preferences file that EventReminders reads, send system broadcasts or call the receiver, then
 * inspect the shadow AlarmManager and NotificationManager. The first test runs the signed-in app
 * so that the active profile's name lands in the same preferences before the alarm fires; the
 * others need no app. Kickoff times are relative to System.currentTimeMillis, so trigger times are
 * checked within a tolerance, not exactly.
 */
package com.dortanor.xtv.reminders

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dortanor.xtv.AppHarness
import com.dortanor.xtv.data.network.ProfileDto
import com.dortanor.xtv.data.reminders.EventReminder
import com.dortanor.xtv.data.reminders.EventReminderReceiver
import com.dortanor.xtv.data.reminders.EventReminders
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Reminders as EventReminders stores them, re-armed on boot and fired by the alarm. */
class EventReminderTest : AppHarness() {
    /**
     * Getters, so each use reads the current application and its shadow services.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * Writes the list as JSON under "items"; commit finishes the write before the broadcast that
     * reads it.
     */
    private fun store(vararg reminders: EventReminder) {
        val items = Json.encodeToString(ListSerializer(EventReminder.serializer()), reminders.toList())
        app.getSharedPreferences("xtv_event_reminders", Context.MODE_PRIVATE).edit().putString("items", items).commit()
    }

    /**
     * Kickoff is now plus the given minutes, so a negative value is already past; the lead
     * defaults to 30 minutes.
     */
    private fun reminder(id: String, kickoffInMinutes: Long, lead: Int = 30, competition: String = "Liga MX", profile: String? = null) =
        EventReminder(id, "Final $id", competition, System.currentTimeMillis() + kickoffInMinutes * 60_000L, lead, profile, "Canal 5")

    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        // Receivers run on the main looper, so it is idled for onReceive to finish before the test
        // checks anything.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun bootArmsTheReminderAndTheAlarmNotifiesTheSignedInProfile() {
        val main = launch(); approvePairing(); waitForText("Inicio")
        // The stub's device has no active profile yet; choosing one as the profile gate does is
        // mirrored into EventReminders by MainActivity.
        main.profilesRepository.setActiveProfileDirectly(ProfileDto("p-owner", "Familia"))
        // Waits for the profile name under "active_profile_name", so the reminder is stored only
        // after the mirroring has happened.
        compose.waitUntil(5_000) {
            app.getSharedPreferences("xtv_event_reminders", Context.MODE_PRIVATE).getString("active_profile_name", null) == "Familia"
        }
        // One reminder ahead and one whose kickoff passed five minutes ago.
        store(reminder("e1", kickoffInMinutes = 90), reminder("old", kickoffInMinutes = -5))

        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))

        // A single alarm: the past reminder is not armed, and the next assertions show it is also
        // dropped from the store.
        val alarm = alarms.scheduledAlarms.single()
        // Kickoff in 90 minutes minus a 30-minute lead is a trigger 60 minutes from now, allowing
        // 5 s for the time the test takes.
        assertEquals((System.currentTimeMillis() + 60 * 60_000L).toDouble(), alarm.triggerAtMs.toDouble(), 5_000.0)
        assertEquals(listOf("e1"), EventReminders.all(app).map { it.eventId })

        // Firing delivers the alarm's broadcast; idling the looper lets the receiver post.
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()

        val posted = notifications.allNotifications.single()
        assertEquals("xtv_event_reminders", posted.channelId)
        assertEquals("Final e1", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The text starts with the profile name, then competition, the lead in minutes and the
        // channel joined by " · "; the fired reminder is then gone from the store.
        assertEquals("Familia, Liga MX · empieza en 30 minutos · Canal 5", posted.text())
        assertTrue(EventReminders.all(app).isEmpty())
    }

    @Test
    fun alarmsThatMatchNoStoredReminderPostNothing() {
        store(reminder("e2", kickoffInMinutes = 60, lead = 10))
        val receiver = EventReminderReceiver()
        // Unknown id, and the right id with a lead it was not stored with (the missing extra means 30).
        receiver.onReceive(app, Intent("com.dortanor.xtv.EVENT_REMINDER").putExtra("id", "nope").putExtra("lead", 10))
        receiver.onReceive(app, Intent("com.dortanor.xtv.EVENT_REMINDER").putExtra("id", "e2"))
        assertTrue(notifications.allNotifications.isEmpty())
        // Unmatched alarms leave the store as it was.
        assertEquals(listOf("e2"), EventReminders.all(app).map { it.eventId })
    }

    @Test
    fun packageReplacedRearmsAtOnceAReminderWhoseLeadHasPassedButNotItsKickoff() {
        // Kickoff in 5 minutes with a 30-minute lead puts the lead time 25 minutes ago, yet the
        // reminder is re-armed at or before now instead of dropped.
        store(reminder("soon", kickoffInMinutes = 5, lead = 30))
        broadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        val alarm = alarms.scheduledAlarms.single()
        assertTrue(alarm.triggerAtMs <= System.currentTimeMillis())
    }

    @Test
    fun messageForNamesTheProfileOrCapitalisesAndSkipsBlanks() {
        // No profile, a blank competition and a 1-minute lead: the text opens with a capital,
        // skips the competition and uses the singular "minuto".
        val base = reminder("e3", kickoffInMinutes = 60, lead = 1, competition = " ")
        assertEquals("Final e3" to "Empieza en 1 minuto · Canal 5", EventReminders.messageFor(base))
        // With a profile name the text starts with it and the verb stays lower case; an empty
        // channel name drops the last part.
        assertEquals("Ana, empieza en 1 minuto", EventReminders.messageFor(base.copy(profileName = "Ana", channelName = "")).second)
    }
}
