/*
 * A resolved live playback ticket: the URL to play and the optional token for failure feedback.
 */
package com.dortanor.xtv.data.repository

data class LiveTicket(
    val playbackUrl: String,
    val feedbackToken: String?,
)
