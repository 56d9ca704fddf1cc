/*
 * Carries a title's id, name and kind; none has a default, so all three are required when
 * decoding.
 */
package com.dortanor.xtv.data

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackBody(val titleId: String, val titleName: String, val kind: String)
