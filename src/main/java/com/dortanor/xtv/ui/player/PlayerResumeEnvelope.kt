/*
 * Serializable resume record tying a return context, domain and title to a scope digest.
 */
package com.dortanor.xtv.ui.player

import kotlinx.serialization.Serializable

@Serializable
data class PlayerResumeEnvelope(
    val scopeDigest: String,
    val context: PlayerReturnContext,
    val domain: String,
    val title: String,
    val subtitle: String? = null,
)
