/*
 * Holds an access token, with an optional refresh token and an optional expiry time in
 * milliseconds.
 */
package com.dortanor.xtv.data.network

data class SessionCredentials(
    val accessToken: String,
    val refreshToken: String?,
    val expiresAtMillis: Long?,
)
