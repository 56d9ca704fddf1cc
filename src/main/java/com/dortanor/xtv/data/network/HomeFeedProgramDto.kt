/*
 * Serializable program entry; missing keys decode to empty strings or null epgSource.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class HomeFeedProgramDto(
    val title: String = "",
    val start: String = "",
    val end: String = "",
    val epgSource: String? = null,
)
