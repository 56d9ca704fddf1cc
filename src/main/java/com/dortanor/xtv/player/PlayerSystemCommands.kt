/*
 * Carries out one system command, passing along a playback position in milliseconds.
 */
package com.dortanor.xtv.player

fun interface PlayerSystemCommands {
    fun execute(command: PlayerSystemCommand, positionMs: Long)
}
