/*
 * Holds the identity DataStore and helpers that check and display six-character letter-or-digit
 * device codes, ignoring case.
 */
@file:JvmName("DeviceIdentityKt")

package com.dortanor.xtv.domain

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.identityStore by preferencesDataStore(name = "xtv_identity")

fun isValidDeviceCode(code: String): Boolean = DEVICE_CODE_PATTERN.matches(code.uppercase())

fun formatDeviceCode(code: String): String {
    val normalized = code.uppercase()
    // For example, "abc123" becomes "ABC 123"; codes of any other length are only uppercased.
    return if (normalized.length == 6) "${normalized.substring(0, 3)} ${normalized.substring(3)}" else normalized
}

private val DEVICE_CODE_PATTERN = """^[A-Z0-9]{6}$""".toRegex()
