/*
 * Dispose hook that pairs a lifecycle observer with the hero controller: on leaving composition it
 * unregisters the observer first, then stops the hero.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class LifecycleDisposeEffect(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val heroController: HomeHeroController,
) : DisposableEffectResult {
    override fun dispose() {
        // Unregistering first means the observer gets no lifecycle events once stop() has run.
        lifecycle.removeObserver(observer)
        heroController.stop()
    }
}
