/*
 * Forwards ids from a nullable profile flow to ProfileIsolation, making one call per emitted id.
 */
package com.dortanor.xtv.ui.home

import com.dortanor.xtv.data.network.ProfileDto
import com.dortanor.xtv.data.profiles.ProfileIsolation

import kotlinx.coroutines.flow.FlowCollector

// Activates the isolated profile data whenever a profile with an id is emitted.
internal class ProfileActivationCollector(private val isolation: ProfileIsolation) :
    FlowCollector<ProfileDto?> {
    override suspend fun emit(value: ProfileDto?) {
        // Null profiles and profiles with a null id are skipped without a call.
        value?.id?.let { isolation.onProfileActivated(it) }
    }
}
