/*
 * Carries one live channel's id, name, optional logo and current program.
 */
package com.dortanor.xtv.data.repository

data class HomeLiveHighlight(
    val streamId: String,
    val name: String,
    val logoUrl: String?,
    val currentProgram: String?,
)
