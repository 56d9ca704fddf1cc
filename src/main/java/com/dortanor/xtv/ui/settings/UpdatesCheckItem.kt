/*
 * Renders a settings row that runs an update check in the caller's coroutine scope and turns the
 * result into the shared message state.
 */
package com.dortanor.xtv.ui.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dortanor.xtv.ui.updates.OtaCheck
import com.dortanor.xtv.ui.updates.XtvOtaCenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.UpdatesCheckItem(
    scope: CoroutineScope,
    context: Context,
    message: MutableState<String?>
) {
    PreferenceAction(
        title = "Actualizaciones XTV",
        value = "Buscar",
        description = "Consulta nuevas versiones oficiales sin Downloader."
    ) {
        // The check runs in a coroutine launched on scope, so the click handler returns at once
        // and message is written only after check finishes.
        scope.launch {
            // An available update clears the message to null, an up-to-date result sets a fixed
            // notice, and a failure shows the result's own message.
            message.value = when (val result = XtvOtaCenter.check(context, false)) {
                is OtaCheck.Available -> null
                is OtaCheck.Current -> "Ya tienes la versión más reciente de XTV."
                is OtaCheck.Failed -> result.message
            }
        }
    }
}
