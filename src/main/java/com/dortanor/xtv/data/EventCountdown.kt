/*
 * Pairs a phase and a label with an optional Long target that defaults to null.
 */
package com.dortanor.xtv.data

data class EventCountdown(
    val phase: String,
    val label: String,
    val targetMillis: Long? = null
)
