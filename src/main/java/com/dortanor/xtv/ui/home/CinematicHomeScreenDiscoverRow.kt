/*
 * Renders one lazy-list item, the discover rail, by calling HomeRail with the discover items and
 * five callbacks. Each callback is cached in the composer's remembered slots inside its own
 * replace group. It is rebuilt only when an input it captures reports a change, or when the slot
 * is still empty. The focus and select handlers capture the same item lists, lanes, slide and
 * ambient controller, so a change to any of these rebuilds both. Row scroll states go into the
 * shared rowStates map, and the menu and info callbacks write into the menu, detailOrigin and
 * actualFocus states held by the caller.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Dp

import com.dortanor.xtv.ui.theme.XtvAmbientController

/**
 * Holds every value the rail's callbacks capture, and is itself the item content lambda. The
 * changedInstance checks compare by identity, so a new list instance with equal contents still
 * counts as a change and rebuilds the handlers that use it.
 */
internal class CinematicHomeScreenDiscoverRow(
    private val discoverItems: List<HomeItem?>,
    private val posterWidth: Float,
    private val reduced: Boolean,
    private val focusRegistry: HomeFocusRegistry,
    private val viewModel: HomeViewModel,
    private val uiState: State<HomeUiState>,
    private val largeItems: List<HomeItem?>,
    private val selectionItems: List<HomeItem?>,
    private val seriesItems: List<HomeItem?>,
    private val visibleSlide: HeroSlide?,
    private val ambient: XtvAmbientController?,
    private val lanes: List<HomeFocusLane?>,
    private val rowStates: MutableMap<String, LazyListState>,
    private val modalReturnKey: Array<String?>,
    private val heroRequester: FocusRequester,
    private val actualFocus: MutableState<String?>,
    private val menu: MutableState<ContextTarget?>,
    private val detailOrigin: MutableState<Rect?>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // When the changed bits match this pattern and the composer is skipping, the earlier
        // output is kept and no handler is recreated; otherwise the whole body runs.
        if ((changed and 17) == 16 && composer.getSkipping()) {
            composer.skipToGroupEnd()
            return
        }
        // traceEventStart here and traceEventEnd at the end both run only while a trace is in
        // progress, so they stay paired.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-940548116, changed, -1, "com.dortanor.xtv.ui.home.CinematicHomeScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CinematicHomeScreen.kt:622)")
        }
        composer.startReplaceGroup(-1287046553)
        // Boolean or does not short-circuit, so every changed and changedInstance call runs on
        // each pass. The composer stores a compared value for each call, and skipping later calls
        // would leave those stores out of step. heroRequester and actualFocus are captured but not
        // compared.
        val focusChanged = composer.changedInstance(this.focusRegistry) or composer.changedInstance(this.viewModel) or
            composer.changed(this.uiState) or composer.changedInstance(this.largeItems) or
            composer.changedInstance(this.selectionItems) or composer.changedInstance(this.seriesItems) or
            composer.changedInstance(this.discoverItems) or composer.changedInstance(this.visibleSlide) or
            composer.changed(this.ambient) or composer.changedInstance(this.lanes)
        var focusHandler = composer.rememberedValue()
        // Empty marks a slot that has not been written yet. In that case, or when any input
        // changed, a new handler replaces the stored one.
        if (focusChanged || focusHandler == Composer.Companion.getEmpty()) {
            focusHandler = DiscoverRowFocusHandler(
                this.heroRequester,
                this.focusRegistry,
                this.viewModel,
                this.uiState,
                this.largeItems,
                this.selectionItems,
                this.seriesItems,
                this.discoverItems,
                this.visibleSlide,
                this.ambient,
                this.lanes,
                this.actualFocus
            )
            composer.updateRememberedValue(focusHandler)
        }
        composer.endReplaceGroup()
        // The cast holds because this slot only ever receives DiscoverRowFocusHandler instances.
        val focusHandler2 = focusHandler as DiscoverRowFocusHandler
        composer.startReplaceGroup(-1287046229)
        // These are the focus handler's inputs without focusRegistry, so a registry change alone
        // keeps the old select handler.
        val selectChanged = composer.changedInstance(this.viewModel) or composer.changed(this.uiState) or
            composer.changedInstance(this.largeItems) or composer.changedInstance(this.selectionItems) or
            composer.changedInstance(this.seriesItems) or composer.changedInstance(this.discoverItems) or
            composer.changedInstance(this.visibleSlide) or composer.changed(this.ambient) or
            composer.changedInstance(this.lanes)
        var selectHandler = composer.rememberedValue()
        if (selectChanged || selectHandler == Composer.Companion.getEmpty()) {
            selectHandler = DiscoverRowSelectHandler(
                this.viewModel,
                this.largeItems,
                this.selectionItems,
                this.seriesItems,
                this.discoverItems,
                this.visibleSlide,
                this.lanes,
                this.actualFocus,
                this.uiState,
                this.ambient
            )
            composer.updateRememberedValue(selectHandler)
        }
        composer.endReplaceGroup()
        val selectHandler2 = selectHandler as DiscoverRowSelectHandler
        composer.startReplaceGroup(-1287045757)
        // Only the map instance is compared; the lambda writes into whichever map it captured, so
        // entries added later do not rebuild it.
        val rowStatesChanged = composer.changedInstance(this.rowStates)
        var registerRowHandler = composer.rememberedValue()
        if (rowStatesChanged || registerRowHandler == Composer.Companion.getEmpty()) {
            // Stores the scroll state under its lane key, and a repeated key overwrites the
            // earlier state, so each lane keeps one entry.
            registerRowHandler = { lane: String, state: LazyListState ->
                rowStates[lane] = state
            }
            composer.updateRememberedValue(registerRowHandler)
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1287043864)
        // The lambda reads both menu and focusRegistry through the row instance that built it, and
        // only focusRegistry is compared.
        val menuChanged = composer.changedInstance(this.focusRegistry)
        var openMenuHandler = composer.rememberedValue()
        if (menuChanged || openMenuHandler == Composer.Companion.getEmpty()) {
            openMenuHandler = { item: HomeItem, key: String, flag: Boolean ->
                CinematicHomeScreenKt.`CinematicHomeScreen$openMenu`(this.focusRegistry, this.menu, item, key, flag)
            }
            composer.updateRememberedValue(openMenuHandler)
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1287042514)
        val infoChanged = composer.changedInstance(this.modalReturnKey) or composer.changedInstance(this.viewModel) or
            composer.changedInstance(this.focusRegistry)
        var showInfoHandler = composer.rememberedValue()
        if (infoChanged || showInfoHandler == Composer.Companion.getEmpty()) {
            // Opens the info view for the item through showInfo, passing modalReturnKey, the view
            // model, the focus states and detailOrigin, with false for the flag argument.
            showInfoHandler = { item: HomeItem ->
                // mask 64: the last argument keeps its default value
                CinematicHomeScreenKt.`CinematicHomeScreen$showInfo$default`(
                    this.modalReturnKey,
                    this.viewModel,
                    this.focusRegistry,
                    this.actualFocus,
                    this.detailOrigin,
                    item,
                    false,
                    64,
                    null
                )
            }
            composer.updateRememberedValue(showInfoHandler)
        }
        composer.endReplaceGroup()
        // Passes the rail its title, the key "discover", the items, poster width, a zero Dp and
        // the reduced flag, then the five cached callbacks. The casts restore the function types
        // that the remembered slots hold only as Any?.
        CinematicHomeScreenKt.`_access$HomeRail_xI7PXdU`(
            "XTV Descubre",
            "discover",
            this.discoverItems,
            this.posterWidth,
            Dp.constructor_impl(0f),
            this.reduced,
            focusHandler2,
            selectHandler2,
            registerRowHandler as Function2<String, LazyListState, Unit>,
            openMenuHandler as Function3<HomeItem, String, Boolean, Unit>,
            showInfoHandler as Function1<HomeItem, Unit>,
            null,
            composer,
            24630,
            48
        )
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
