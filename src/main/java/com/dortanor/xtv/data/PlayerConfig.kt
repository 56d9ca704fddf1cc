/*
 * Serializable player settings; absent fields decode to a 5000 ms buffer and three retries.
 */
package com.dortanor.xtv.data

import kotlinx.serialization.Serializable

@Serializable
data class PlayerConfig(val bufferMs: Long = 5000L, val retryCount: Int = 3)
