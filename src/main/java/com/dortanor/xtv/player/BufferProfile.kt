/*
 * Buffer profiles. Only VOD is handed to the default load control.
 */
package com.dortanor.xtv.player

enum class BufferProfile { PREVIEW, LIVE, VOD }
