/*
 * Wraps play as a one-argument function reference. The player origin, the three return key arrays,
 * the view model, the focus state and the live request callback are bound when the action is
 * built, and the item arrives at call time. Arrays are passed by reference, so play sees their
 * current contents on each call.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.runtime.MutableState

import com.dortanor.xtv.ui.player.PlayerOrigin

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

internal class PlayAction(
    private val playerOrigin: PlayerOrigin,
    private val playerReturnKey: Array<String?>,
    private val modalReturnKey: Array<String?>,
    private val viewModel: HomeViewModel?,
    private val actualFocus: MutableState<String?>,
    private val railReturnKey: Array<String?>,
    private val onLiveRequest: (HomeLiveRequest) -> Unit
) : FunctionReferenceImpl(
    1,
    Intrinsics.Kotlin::class.java,
    "play",
    "CinematicHomeScreen\$play(Lcom/dortanor/xtv/ui/player/PlayerOrigin;[Ljava/lang/String;[Ljava/lang/String;Lcom/dortanor/xtv/ui/home/HomeViewModel;Landroidx/compose/runtime/MutableState;[Ljava/lang/String;Lkotlin/jvm/functions/Function1;Lcom/dortanor/xtv/ui/home/HomeItem;)V",
    0
), Function1<HomeItem, Unit> {
    /**
     * The item goes last, after the bound values, matching the parameter order in play's signature
     * string.
     */
    override fun invoke(item: HomeItem) {
        CinematicHomeScreenKt.`CinematicHomeScreen$play`(
            this.playerOrigin,
            this.playerReturnKey,
            this.modalReturnKey,
            this.viewModel,
            this.actualFocus,
            this.railReturnKey,
            this.onLiveRequest,
            item
        )
    }
}
