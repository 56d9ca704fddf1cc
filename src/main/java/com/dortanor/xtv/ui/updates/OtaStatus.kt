/*
 * Update UI state; the defaults mean phase idle with no release, dialog, progress or error.
 */
package com.dortanor.xtv.ui.updates

data class OtaStatus(
    val release: OtaRelease? = null,
    val showDialog: Boolean = false,
    val phase: String = "idle",
    val percentage: Int = 0,
    val error: String? = null,
    val installerPermissionHelp: Boolean = false,
)
