/*
 * Three outcomes of an update check: a newer release, up to date, or failure.
 */
package com.dortanor.xtv.ui.updates

sealed interface OtaCheck {
    data class Available(val release: OtaRelease) : OtaCheck
    data object Current : OtaCheck
    data class Failed(val message: String) : OtaCheck
}
