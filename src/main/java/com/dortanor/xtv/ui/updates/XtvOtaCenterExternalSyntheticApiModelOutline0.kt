/*
 * Wraps the NotificationChannel constructor in a plain call, next to an empty noop function.
 */
package com.dortanor.xtv.ui.updates

import android.app.NotificationChannel

object XtvOtaCenterExternalSyntheticApiModelOutline0 {
    fun createNotificationChannel(channelId: String, channelName: CharSequence, importance: Int) = NotificationChannel(channelId, channelName, importance)

    fun noop() {
    }
}
