/*
 * Transport commands the system can send to the player.
 */
package com.dortanor.xtv.player

enum class PlayerSystemCommand { PLAY, PAUSE, SEEK, NEXT, PREVIOUS, STOP }
