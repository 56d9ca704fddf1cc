/*
 * Lists the user actions the home screen can send as one sealed set, so a handler's when
 * expression must cover every case.
 */
package com.dortanor.xtv.ui.home

sealed interface HomeUiIntent {
    /** Focus moved to the slide at [index]. */
    data class SelectSlide(val index: Int) : HomeUiIntent
    /** Pins the currently active hero slide. */
    data object PinActiveSlide : HomeUiIntent
    /**
     * focusEpisodes defaults to false, so callers ask for episode focus only by passing true.
     */
    data class OpenInfo(val item: HomeItem, val focusEpisodes: Boolean = false) : HomeUiIntent
    data object CloseInfo : HomeUiIntent
    data class Play(val item: HomeItem) : HomeUiIntent
    /** Hides [item] from resume; [watched] tells whether it was watched. */
    data class HideResume(val item: HomeItem, val watched: Boolean = false) : HomeUiIntent
    data class ToggleFavorite(val item: HomeItem) : HomeUiIntent
    /** Undoes the last home action. */
    data object UndoLast : HomeUiIntent
    data object ClearNotice : HomeUiIntent
    data object Refresh : HomeUiIntent
    /**
     * Carries plain string ids rather than a HomeItem, naming the series and its episode.
     */
    data class PlayEpisode(val seriesId: String, val episodeId: String) : HomeUiIntent
    /** "Try again" from the recovery state. */
    data object RetryRecovery : HomeUiIntent
    /** Leaves the recovery state without retrying. */
    data object DiscardRecovery : HomeUiIntent
}
