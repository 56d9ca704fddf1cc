/*
 * Holds every argument of one HomeEventRailContent call and replays that call when invoked with a
 * Composer and an int, so the rail can be composed again with identical inputs.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.Dp
import com.dortanor.xtv.data.network.SportsEventDto

class HomeEventRailLambda2(
    private val events: List<SportsEventDto>,
    private val upcoming: List<SportsEventDto>,
    private val title: String,
    private val isLoading: Boolean,
    private val isError: Boolean,
    private val spacing: Dp,
    private val hasFocus: Boolean,
    private val onSelect: (SportsEventDto) -> Unit,
    private val header: @Composable (() -> Unit)?,
    private val onFocus: (SportsEventDto) -> Unit,
    private val onContext: (SportsEventDto) -> Unit,
    private val onRefresh: () -> Unit,
    private val changed: Int,
    private val changed1: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Passes the stored values in their original order, followed by the composer and the force
     * value supplied at call time; changed and changed1 go through untouched.
     */
    override fun invoke(composer: Composer, force: Int) = HomeEventRailContent(
        events,
        upcoming,
        title,
        isLoading,
        isError,
        spacing,
        hasFocus,
        onSelect,
        header,
        onFocus,
        onContext,
        onRefresh,
        changed,
        changed1,
        composer,
        force
    )
}
