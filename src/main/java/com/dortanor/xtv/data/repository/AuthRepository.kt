/*
 * Declares the device pairing and session operations that the app's sign-in flow calls, all
 * suspending.
 */
package com.dortanor.xtv.data.repository

interface AuthRepository {
    suspend fun getDeviceCode(installationId: String): PairingTicket
    suspend fun pollForToken(deviceCode: String, pairingId: String): Boolean
    suspend fun hasValidToken(): Boolean
    suspend fun hasStoredSession(): Boolean
    suspend fun sessionState(): SessionState
    suspend fun isProfileReady(): Boolean
    suspend fun logout()
}
