/*
 * Theme choices with Spanish labels; isDark follows the device's dark setting only for SYSTEM.
 */
package com.dortanor.xtv.ui.settings

enum class XtvThemeMode(val label: String) {
    DARK("Oscuro"),
    LIGHT("Claro"),
    SYSTEM("Sistema");

    fun isDark(systemDark: Boolean): Boolean = when (this) {
        DARK -> true
        LIGHT -> false
        SYSTEM -> systemDark
    }
}
