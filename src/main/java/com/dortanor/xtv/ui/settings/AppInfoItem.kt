/*
 * Renders a settings row that opens Android's application details screen for this app, handing the
 * shared message state to launchSystemSettings along with the intent.
 */
package com.dortanor.xtv.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.AppInfoItem(context: Context, message: MutableState<String?>) {
    PreferenceAction(
        title = "Información de la aplicación",
        value = "Abrir",
        description = "Permisos y almacenamiento en Android TV."
    ) {
        launchSystemSettings(
            context,
            { message.value = it },
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${context.packageName}")
            )
        )
    }
}
