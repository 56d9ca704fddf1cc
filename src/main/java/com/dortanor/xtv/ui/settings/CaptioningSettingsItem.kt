/*
 * Adds a row that sends the user to the system captioning settings: the click creates an
 * ACTION_CAPTIONING_SETTINGS intent and passes it, with context and message state, to
 * launchSystemSettings.
 */
package com.dortanor.xtv.ui.settings

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun CaptioningSettingsItem(
    context: Context,
    message: MutableState<String?>
) {
    PreferenceAction(
        title = "Subtítulos del sistema",
        value = "Abrir",
        description = "Tamaño, estilo y preferencias disponibles en esta TV.",
        onClick = { launchSystemSettings(context, { message.value = it }, Intent(Settings.ACTION_CAPTIONING_SETTINGS)) }
    )
}
