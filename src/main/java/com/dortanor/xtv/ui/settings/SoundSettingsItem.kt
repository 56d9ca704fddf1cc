/*
 * Shows one settings row that, when clicked, passes the system sound settings intent, the context
 * and the caller's message state to launchSystemSettings.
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
    message: MutableState<String?>
) {
    PreferenceAction(
        title = "Sonido del sistema",
        value = "Abrir",
        description = "Salida de audio y opciones de Android TV.",
        onClick = { launchSystemSettings(context, { message.value = it }, Intent(Settings.ACTION_SOUND_SETTINGS)) }
    )
}
