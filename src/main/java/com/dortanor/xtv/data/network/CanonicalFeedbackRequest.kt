/*
 * Serializable request body that pairs a feedback ticket with an outcome string, both required.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CanonicalFeedbackRequest(val ticket: String, val outcome: String)
