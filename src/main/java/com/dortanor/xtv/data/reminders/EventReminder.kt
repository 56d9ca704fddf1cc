package com.dortanor.xtv.data.reminders

import kotlinx.serialization.Serializable

/**
 * One schedulable reminder: a single lead time for a single event, with the
 * event's kickoff as an absolute epoch instant.
 */
@Serializable
data class EventReminder(
    /** Identity of the event. */
    val eventId: String,
    val title: String,
    val competition: String,
    /** Absolute epoch milliseconds of the event's kickoff. */
    val kickoffMillis: Long,
    val leadMinutes: Int,
    /** Label of the profile; may be absent. */
    val profileName: String?,
    /** Label of the event's channel; may be absent. */
    val channelName: String?,
) {
    /** Absolute epoch milliseconds at which this reminder fires: kickoff minus the lead time. */
    val triggerMillis: Long
        get() = kickoffMillis - leadMinutes * 60_000L
}
