/*
 * Metadata for one APK update: version, download URL, SHA-256 digest, size, notes and mandatory
 * flag.
 */
package com.dortanor.xtv.ui.updates

data class OtaRelease(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val sizeBytes: Long,
    val notes: String,
    val mandatory: Boolean,
)
