/*
 * Counts started activities and advances a session number whenever a start follows zero started
 * activities, unless the last stop was a configuration change.
 */
package com.dortanor.xtv.ui.updates

/** Identifies a continuous application foreground while ignoring configuration changes. */
internal class OtaForegroundSession {
    private var startedActivities = 0
    private var session = 0L
    private var preserveForConfigurationChange = false

    @Synchronized
    fun onStarted(): Long {
        // On a rotation, the stop with changingConfigurations true leaves the count at 0 and the
        // flag set, so the following start keeps session 1.
        if (startedActivities == 0 && !preserveForConfigurationChange) {
            session += 1L
        }
        preserveForConfigurationChange = false
        startedActivities += 1
        return session
    }

    @Synchronized
    fun onStopped(changingConfigurations: Boolean) {
        if (startedActivities > 0) {
            startedActivities -= 1
        }
        if (startedActivities == 0) {
            // Only the stop that brings the count to zero decides whether the next start continues
            // the session.
            preserveForConfigurationChange = changingConfigurations
        }
    }
}
