/*
 * Describes a profile kind by role, display label and maximum maturity age.
 */
package com.dortanor.xtv.ui.profiles

data class NewProfileKind(
    val role: String,
    val label: String,
    val maxMaturityAge: Int,
)
