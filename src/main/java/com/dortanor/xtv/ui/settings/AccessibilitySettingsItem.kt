/*
 * Offers a row that opens the system accessibility settings through launchSystemSettings, built like
 * the other settings rows with only the title, description and intent action differing.
 */
package com.dortanor.xtv.ui.settings

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun AccessibilitySettingsItem(
    context: Context,
    message: MutableState<String?>
) {
    PreferenceAction(
        title = "Accesibilidad",
        value = "Abrir",
        description = "Lectura de pantalla y ayudas para el control remoto.",
        onClick = { launchSystemSettings(context, { message.value = it }, Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
    )
}
