/*
 * Wraps closeDetail as a zero-argument function reference bound to the modal return key array, the
 * view model (which may be null) and the restore focus state. Each invoke passes those same three
 * objects.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.runtime.MutableState

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

internal class CloseDetailAction(
    private val modalReturnKey: Array<String?>,
    private val viewModel: HomeViewModel?,
    private val restore: MutableState<String?>
) : FunctionReferenceImpl(
    0,
    Intrinsics.Kotlin::class.java,
    "closeDetail",
    "CinematicHomeScreen\$closeDetail([Ljava/lang/String;Lcom/dortanor/xtv/ui/home/HomeViewModel;Landroidx/compose/runtime/MutableState;)V",
    0
), Function0<Unit> {
    override fun invoke() {
        CinematicHomeScreenKt.`CinematicHomeScreen$closeDetail`(this.modalReturnKey, this.viewModel, this.restore)
    }
}
