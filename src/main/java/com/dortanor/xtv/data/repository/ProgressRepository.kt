/*
 * Declares suspending reads and writes of playback progress in milliseconds, keyed by content id.
 */
package com.dortanor.xtv.data.repository

interface ProgressRepository {
    suspend fun getProgress(contentId: String): Long
    suspend fun saveProgress(contentId: String, progressMs: Long, durationMs: Long)
}
