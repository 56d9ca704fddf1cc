/*
 * Renders a horizontal row showing the home state's error messages, joined, next to a retry
 * button. The row's layout node is built by hand: the measure policy, composition locals, key hash
 * and modifier are applied through an Updater before the children are emitted, and the node is
 * closed after them. The button's modifier comes from tracked with the same values the discover
 * row's focus handler uses. Pressing the button sends a Refresh intent to the view model.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.TextUnitKt
import androidx.compose.ui.unit.dp
import androidx.tv.material3.TextKt

import com.dortanor.xtv.ui.components.XtvControlsKt
import com.dortanor.xtv.ui.theme.ColorKt
import com.dortanor.xtv.ui.theme.XtvAmbientController

/**
 * Captures the view model, the UI state and all focus-tracking inputs. Only viewModel is compared
 * before the retry lambda is rebuilt; the other inputs go straight into the tracked modifier on
 * every run.
 */
internal class CinematicHomeScreenRetryItem(
    private val viewModel: HomeViewModel,
    private val uiState: State<HomeUiState>,
    private val heroRequester: FocusRequester,
    private val focusRegistry: HomeFocusRegistry,
    private val largeItems: List<HomeItem?>,
    private val selectionItems: List<HomeItem?>,
    private val seriesItems: List<HomeItem?>,
    private val discoverItems: List<HomeItem?>,
    private val visibleSlide: HeroSlide?,
    private val ambient: XtvAmbientController?,
    private val lanes: List<HomeFocusLane?>,
    private val actualFocus: MutableState<String?>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // When the changed bits match this pattern and the composer is skipping, the row is left
        // as it is and nothing below runs.
        if ((changed and 17) == 16 && composer.getSkipping()) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                2021619979,
                changed,
                -1,
                "com.dortanor.xtv.ui.home.CinematicHomeScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CinematicHomeScreen.kt:626)"
            )
        }
        // The 22 dp horizontal padding insets both the text and the button; children are arranged
        // from the start and centred vertically.
        val modifier = Modifier.padding(horizontal = 22.dp)
        val verticalAlignment = Alignment.Companion.getCenterVertically()
        // Inlined Row(modifier, verticalAlignment = CenterVertically) layout node
        ComposerKt.sourceInformationMarkerStart(
            composer,
            844473419,
            "CC(Row)N(modifier,horizontalArrangement,verticalAlignment,content)99@5125L58,100@5188L131:Row.kt#2w3rfo"
        )
        // This policy uses start arrangement and the vertical alignment above, and the Updater
        // sets it on the node.
        val measurePolicy = RowKt.rowMeasurePolicy(Arrangement.INSTANCE.getStart(), verticalAlignment, composer, 48)
        ComposerKt.sourceInformationMarkerStart(
            composer,
            -1159599143,
            "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh"
        )
        // The key hash, locals and materialized modifier are gathered before startReusableNode and
        // applied to the node by the Updater below.
        val compositeKeyHash = ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0).hashCode()
        val localMap = composer.getCurrentCompositionLocalMap()
        val materializedModifier = ComposedModifierKt.materializeModifier(composer, modifier)
        val nodeFactory = ComposeUiNode.Companion.getConstructor()
        ComposerKt.sourceInformationMarkerStart(
            composer,
            -553112988,
            "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp"
        )
        // The applier check runs before any node work; if it fails, invalidApplier is called.
        if (composer.getApplier() !is Applier<*>) {
            ComposablesKt.invalidApplier()
        }
        composer.startReusableNode()
        // On first composition a node is created from the ComposeUiNode constructor; on later
        // passes the existing node is reused.
        if (composer.getInserting()) {
            composer.createNode(nodeFactory)
        } else {
            composer.useNode()
        }
        // A set call applies its value only when the node is new or the value differs from the
        // stored one. init applies only to a new node.
        val updater = Updater.constructor_impl(composer)
        Updater.set_impl_2(updater, measurePolicy, ComposeUiNode.Companion.getSetMeasurePolicy())
        Updater.set_impl_2(updater, localMap, ComposeUiNode.Companion.getSetResolvedCompositionLocals())
        Updater.init_impl_2(updater, compositeKeyHash, ComposeUiNode.Companion.getSetCompositeKeyHash())
        Updater.reconcile_impl(updater, ComposeUiNode.Companion.getApplyOnDeactivatedNodeAssertion())
        Updater.set_impl_2(updater, materializedModifier, ComposeUiNode.Companion.getSetModifier())
        ComposerKt.sourceInformationMarkerStart(composer, 1456264949, "C101@5233L9:Row.kt#2w3rfo")
        val rowScope: RowScope = RowScopeInstance.INSTANCE
        // Every message in the errors map is joined with single spaces in the map's iteration
        // order. For example, "Timeout" and "No network" give "Timeout No network". An empty map
        // gives an empty string, leaving the text blank while the button still shows.
        val errorText = this.uiState.value.errors
            .values.joinToString(" ")
        // weight(1f) gives the text all the width the button leaves, which pushes the button to
        // the row's end. The text uses the secondary colour at 11 sp.
        TextKt.Text__4IGK_g(
            errorText,
            with(rowScope) { Modifier.weight(1.0f) },
            ColorKt.getXtvTextSecondary(composer, 0),
            TextUnitKt.getSp(11),
            null,
            null,
            null,
            0L,
            null,
            null,
            0L,
            0,
            false,
            0,
            0,
            null,
            null,
            composer,
            3072,
            0,
            131056
        )
        // Uses the key "module-retry". This modifier is rebuilt on every run of the item, unlike
        // the cached retry lambda below.
        val modifier2 = CinematicHomeScreenKt.`CinematicHomeScreen$tracked`(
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
            this.actualFocus,
            "module-retry"
        )
        composer.startReplaceGroup(-286636921)
        // The lambda reads only viewModel, so only it is compared; a new view model instance
        // rebuilds the lambda so that Refresh reaches the current one.
        val viewModelChanged = composer.changedInstance(this.viewModel)
        var onRetry = composer.rememberedValue()
        if (viewModelChanged || onRetry == Composer.Companion.getEmpty()) {
            onRetry = { this.viewModel.onIntent(HomeUiIntent.Refresh) }
            composer.updateRememberedValue(onRetry)
        }
        composer.endReplaceGroup()
        // The same shared singleton content lambda is passed on every composition.
        XtvControlsKt.XtvButton_wbFYRew(
            onRetry as Function0<Unit>,
            modifier2,
            false,
            null,
            false,
            false,
            null,
            null,
            null,
            null,
            0.0f,
            false,
            `ComposableSingletons$CinematicHomeScreenKt`.INSTANCE.`getLambda_3$app_tvRelease`(),
            composer,
            0,
            384,
            4092
        )
        // Markers and the node close in reverse order of opening: the content marker, then
        // endNode, then the node, Layout and Row markers.
        ComposerKt.sourceInformationMarkerEnd(composer)
        composer.endNode()
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        // Closes the trace opened at the start, under the same condition.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
