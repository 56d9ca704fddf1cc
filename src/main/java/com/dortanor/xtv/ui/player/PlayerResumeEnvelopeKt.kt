/*
 * Round-trips resume envelopes through JSON and gates restoring them on a matching SHA-256 scope
 * of the session proof.
 */
@file:JvmName("PlayerResumeEnvelopeKt")

package com.dortanor.xtv.ui.player

import java.security.MessageDigest

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private val resumeJson = Json {
    ignoreUnknownKeys = true
}

fun encodePlayerResume(envelope: PlayerResumeEnvelope): String = resumeJson.encodeToString(envelope)

/**
 * Malformed or mismatched JSON yields null instead of throwing.
 */
fun decodePlayerResume(encoded: String): PlayerResumeEnvelope? =
    runCatching { resumeJson.decodeFromString<PlayerResumeEnvelope>(encoded) }.getOrNull()

/**
 * A null or blank proof gives null; otherwise the result is the lowercase hex of the digest, 64
 * characters.
 */
fun playerResumeScope(sessionProof: String?): String? =
    sessionProof
        ?.takeIf { it.isNotBlank() }
        ?.let { proof ->
            MessageDigest.getInstance("SHA-256")
                .digest(proof.toByteArray())
                .joinToString(separator = "") { "%02x".format(it) }
        }

/**
 * A null or blank current scope always refuses, even if the stored digest is also blank.
 */
fun mayRestorePlayer(envelope: PlayerResumeEnvelope, currentScope: String?, playbackActive: Boolean): Boolean =
    !playbackActive &&
        !currentScope.isNullOrBlank() &&
        currentScope == envelope.scopeDigest &&
        !envelope.context.contentId.isNullOrBlank() &&
        envelope.domain in setOf("LIVE", "VOD_MOVIE", "VOD_SERIES")
