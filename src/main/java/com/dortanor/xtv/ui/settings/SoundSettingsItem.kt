/*
 * Shows one settings row that, when clicked, passes the system sound settings intent, the context
 * and the caller's message state to openSystemSettings.
 */
package com.dortanor.xtv.ui.settings

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun SoundSettingsItem(
    context: Context,
    message: MutableState<String>
) {
    PreferenceAction(
        title = "Sonido del sistema",
        actionLabel = "Abrir",
        description = "Salida de audio y opciones de Android TV.",
        onClick = { openSystemSettings(context, message = message, intent = Intent(Settings.ACTION_SOUND_SETTINGS)) }
    )
}
