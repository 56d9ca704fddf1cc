/*
 * The stored session's tokens as read at one moment; both are null when signed out.
 */
package com.dortanor.xtv.data.repository

data class SessionState(
    val accessToken: String?,
    val refreshToken: String?,
)
