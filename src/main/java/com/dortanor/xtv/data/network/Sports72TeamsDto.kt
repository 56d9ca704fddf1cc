/*
 * Holds five optional strings for two teams, their badge URLs and a competition badge URL.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so decoding accepts input that omits any of these keys.
 */
@Serializable
data class Sports72TeamsDto(
    val home: String? = null,
    val away: String? = null,
    val homeBadgeUrl: String? = null,
    val awayBadgeUrl: String? = null,
    val competitionBadgeUrl: String? = null
)
