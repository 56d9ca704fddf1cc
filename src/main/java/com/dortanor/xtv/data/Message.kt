/*
 * Holds a serializable message whose fields all have defaults, so absent fields decode anyway.
 */
package com.dortanor.xtv.data

import kotlinx.serialization.Serializable

@Serializable
data class Message(val id: Int = 0, val title: String = "", val body: String = "")
