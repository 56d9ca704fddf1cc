/*
 * Handles key events for the home screen, turning D-pad presses into focus moves or hero slide
 * changes. Every key-down first records user interaction and bumps the input revision, even if the
 * key is then ignored. Directional presses either switch the hero slide from its play or info
 * button, or ask nextHomeFocus for the next key and pass it to moveFocus. The returned Boolean
 * tells the caller whether the event was consumed.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.dortanor.xtv.player.PlaybackMode
import com.dortanor.xtv.player.PlayerUiState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class CinematicHomeScreenKeyHandler(
    private val heroController: HomeHeroController,
    private val viewModel: HomeViewModel,
    private val visibleSlide: HeroSlide?,
    private val lanes: List<HomeFocusLane>,
    private val userInteractedState: MutableState<Boolean>,
    private val userInputRevisionState: MutableIntState,
    private val intendedFocusState: MutableState<String?>,
    private val actualFocusState: MutableState<String?>,
    private val menuState: MutableState<ContextTarget?>,
    private val uiState: State<HomeUiState>,
    private val allContinueState: MutableState<Boolean>,
    private val playbackState: State<PlayerUiState>,
    private val railReturnKey: Array<String>,
    private val onRequestRail: () -> Unit,
    private val scope: CoroutineScope,
    private val navigationJobState: MutableState<Job?>,
    private val emptyContinue: Boolean,
    private val rootKeys: List<String>,
    private val verticalState: LazyListState,
    private val rowStates: Map<String, LazyListState>,
    private val focusRegistry: HomeFocusRegistry
) : (KeyEvent) -> Boolean {
  public override operator fun invoke(event: KeyEvent): Boolean {
    if (event.type == KeyEventType.KeyDown) {
      // These updates happen before any filtering, so non-arrow keys and presses made while a
      // menu, detail view or fullscreen playback is open still count as interaction.
      userInteractedState.value = true
      val userInputRevision = userInputRevisionState.intValue
      userInputRevisionState.intValue = userInputRevision + 1
      heroController.interact()
    }
    // The first non-null source is used: intendedFocus overrides actualFocus, and the view model's
    // lastFocused is only the last resort.
    val current = intendedFocusState.value ?: actualFocusState.value ?: viewModel.lastFocused
    val direction = when (event.key) {
      Key.DirectionLeft -> HomeDirection.LEFT
      Key.DirectionRight -> HomeDirection.RIGHT
      Key.DirectionUp -> HomeDirection.UP
      Key.DirectionDown -> HomeDirection.DOWN
      else -> null
    }
    val slide = visibleSlide
    // The event is returned unconsumed for key-up, non-arrow keys, an unknown focus key, an open
    // context menu, a detail view, the all-continue view or fullscreen playback, which leaves it
    // to other handlers.
    if (event.type != KeyEventType.KeyDown || direction == null || current == null || menuState.value != null || uiState.value.detail != null || allContinueState.value || playbackState.value.mode == PlaybackMode.FULLSCREEN) {
      return false
    }
    // Left from the play button switches slides; right does so from the info button, or from play on a series.
    val slideDirection = when (current) {
      "hero-play" -> if (direction == HomeDirection.LEFT) HomeDirection.LEFT else direction.takeIf { it == HomeDirection.RIGHT && slide?.item?.media?.kind == "series" }
      "hero-info" -> direction.takeIf { it == HomeDirection.RIGHT }
      else -> null
    }
    // Example: with focus on hero-info, pressing Right selects the slide in that direction and
    // then moves focus back to hero-play. When the press starts from hero-play, the slide changes
    // but focus stays on hero-play.
    if (slideDirection != null) {
      heroController.select(slideDirection)
      if (current == "hero-info") moveFocus(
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
          "hero-play",
      )
    } else {
      // The notice key list follows what the notice banner offers: it is empty without a notice,
      // holds undo then close when undo is possible, and otherwise holds only close.
      val notice = if ((uiState.value.notice) == null) emptyList() else if ((uiState.value.canUndo)) listOf("notice-undo", "notice-close") else listOf("notice-close")
      // heroSlideCount is never below 1, even with no slides. heroHasSecondary is true for anything
      // that is not a series, including when there is no slide or no media.
      val next = nextHomeFocus(
          key = current, 
          direction = direction, 
          lanes = lanes, 
          cursor = viewModel::laneCursor, 
          recovery = (uiState.value.recovery) != null, 
          noticeKeys = notice, 
          moduleError = uiState.value.errors.isNotEmpty(), 
          heroSlideCount = uiState.value.heroSlides.size.coerceAtLeast(1), 
          currentSlideIndex = uiState.value.activeHeroSlideIndex, 
          heroHasSecondary = slide?.item?.media?.kind != "series", 
      )
      // moveFocus is skipped when nextHomeFocus returns the same key, for example at an edge, but
      // the press is still consumed.
      if (next != current) moveFocus(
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
          next,
      )
    }
    // Every directional key-down that passes the checks returns true, whether or not focus
    // actually moved.
    return true
  }
}
