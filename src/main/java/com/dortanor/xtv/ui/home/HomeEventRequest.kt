/*
 * A serializable event request, where openSources defaults to false when omitted.
 */
package com.dortanor.xtv.ui.home

import kotlinx.serialization.Serializable

@Serializable
data class HomeEventRequest(
    val eventId: String,
    val requestId: String,
    val openSources: Boolean = false,
)
