/*
 * Holds session credentials, replacing them only while the expected ones are current.
 */
package com.dortanor.xtv.data.network

interface SessionStore {
    suspend fun loadSession(): SessionCredentials?
    suspend fun replaceSession(expected: SessionCredentials, replacement: SessionCredentials?): Boolean
    fun snapshot(): SessionCredentials?
}
