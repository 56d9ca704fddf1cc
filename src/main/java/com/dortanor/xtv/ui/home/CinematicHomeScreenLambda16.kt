/*
 * Runs an action against the currently focused key. It first tells the hero controller that the
 * user interacted, then passes the key to moveFocus along with the captured lanes, scroll states,
 * focus registry and navigation-job holder. The MutableState delegates are shared, so moveFocus
 * reads and updates the same actual, intended and navigation-job values that other handlers on the
 * screen use.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class CinematicHomeScreenLambda16(
    private val heroController: HomeHeroController,
    private val focusedKeyState: MutableState<String?>,
    private val railReturnKey: Array<String>,
    private val viewModel: HomeViewModel,
    private val onRequestRail: () -> Unit,
    private val lanes: List<HomeFocusLane>,
    private val visibleSlide: HeroSlide?,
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
    // interact runs before the null check, so the hero controller hears about the action even when
    // nothing is focused.
    heroController.interact()
    // When the focused key is null the call ends here. There is no fallback to a remembered key,
    // so moveFocus is not reached.
    val key = focusedKeyState.value ?: return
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
