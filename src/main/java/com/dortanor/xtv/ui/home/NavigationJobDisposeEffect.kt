/*
 * Dispose hook for the home navigation effect: when it leaves composition, it clears the
 * registered return target and cancels any pending navigation job.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

private class NavigationJobDisposeEffect(
    private val registerReturn: ((() -> Unit)?) -> Unit,
    private val navigationJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        registerReturn(null)
        // When no navigation job was ever started, the value is null and nothing is cancelled.
        navigationJob.value?.cancel()
    }
}
