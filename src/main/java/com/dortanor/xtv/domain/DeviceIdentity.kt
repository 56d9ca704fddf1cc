/*
 * Supplies the identifiers and descriptive strings that describe this device: a random
 * installation id stored in the identityStore preferences, plus a name-based device id, model,
 * platform and OS version read from Build.
 */
package com.dortanor.xtv.domain

import android.content.Context
import android.os.Build
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import java.util.UUID

class DeviceIdentity(private val context: Context) {
    private val key = stringPreferencesKey("installation_id")

    // Returns the stored installation id, creating and persisting a random one on first use.
    suspend fun installationId(): String {
        val existing = context.identityStore.data.first()[key]
        // Later calls return the persisted value, so the id stays the same across launches.
        if (existing != null) return existing
        val created = UUID.randomUUID().toString()
        context.identityStore.edit { it[key] = created }
        return created
    }

    // Stable name-based UUID derived from the device's build properties.
    fun deviceId(): String {
        val seed = "${Build.MANUFACTURER}:${Build.MODEL}:${Build.FINGERPRINT}".toByteArray()
        // nameUUIDFromBytes hashes the seed into a version 3 UUID, so the same build properties
        // always give the same id.
        return UUID.nameUUIDFromBytes(seed).toString()
    }

    fun model(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
    fun platform(): String = "ANDROID_TV"
    fun osVersion(): String = "Android ${Build.VERSION.RELEASE}"
}
