/*
 * Renders a settings row whose click builds an intent for the system display settings screen and
 * hands it to launchSystemSettings with the context and shared message state.
 */
package com.dortanor.xtv.ui.settings

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun DisplaySettingsItem(
    context: Context,
    message: MutableState<String?>
) {
    PreferenceAction(
        title = "Pantalla",
        value = "Abrir",
        description = "Resolución, imagen y opciones disponibles en esta TV.",
        onClick = { launchSystemSettings(context, { message.value = it }, Intent(Settings.ACTION_DISPLAY_SETTINGS)) }
    )
}
