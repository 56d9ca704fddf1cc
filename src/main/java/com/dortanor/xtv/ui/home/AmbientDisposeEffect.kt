/*
 * Dispose hook that clears the home presence and home detail on the ambient controller when the
 * home effect leaves composition.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.runtime.DisposableEffectResult
import com.dortanor.xtv.ui.theme.XtvAmbientController

private class AmbientDisposeEffect(
    private val ambient: XtvAmbientController,
) : DisposableEffectResult {
    override fun dispose() {
        ambient.homePresence = null
        ambient.homeDetail = null
    }
}
