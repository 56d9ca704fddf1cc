package com.dortanor.xtv.ui

/**
 * Un programa del EPG en emisión "ahora" en un canal.
 */
data class DemoEpgProgram(val title: String, val timeSlot: String, val progress: Float)
