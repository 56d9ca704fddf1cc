package com.dortanor.xtv.ui

/**
 * Un evento deportivo de demostración.
 */
data class DemoSportsEvent(
    val id: String,
    val title: String,
    val league: String,
    val score: String,
    val status: String,
    val channel: String
)
