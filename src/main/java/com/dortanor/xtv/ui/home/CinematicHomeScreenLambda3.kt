/*
 * Reacts to an action by telling the hero controller the user interacted, then resolving a focus
 * key and handing it, together with the captured lanes, scroll states, focus registry and shared
 * focus and navigation-job state, to moveFocus. Any focus change it causes therefore goes through
 * the same path that directional navigation uses.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class CinematicHomeScreenLambda3(
    private val heroController: HomeHeroController,
    private val viewModel: HomeViewModel,
    private val railReturnKey: Array<String>,
    private val lanes: List<HomeFocusLane>,
    private val visibleSlide: HeroSlide?,
    private val focusedKeyState: MutableState<String?>,
    private val onRequestRail: () -> Unit,
    private val scope: CoroutineScope,
    private val actualFocusState: MutableState<String?>,
    private val navigationJobState: MutableState<Job?>,
    private val intendedFocusState: MutableState<String?>,
    private val emptyContinue: Boolean,
    private val rootKeys: List<String>,
    private val verticalState: LazyListState,
    private val rowStates: Map<String, LazyListState>,
    private val focusRegistry: HomeFocusRegistry
) : Function0<Unit> {
  public override operator fun invoke(): Unit {
    heroController.interact()
    // The live focused key wins. When it is null, the view model's lastFocused is tried, and only
    // when both are null does the call return without moving focus.
    val key = focusedKeyState.value ?: viewModel.lastFocused ?: return
    moveFocus(
        railReturnKey,
        viewModel,
        onRequestRail,
        lanes,
        visibleSlide,
        scope,
        actualFocusState,
        navigationJobState,
        intendedFocusState,
        emptyContinue,
        rootKeys,
        verticalState,
        rowStates,
        focusRegistry,
        key,
    )
  }
}
