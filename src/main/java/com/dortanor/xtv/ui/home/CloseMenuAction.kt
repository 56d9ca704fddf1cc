/*
 * Wraps closeMenu as a zero-argument function reference bound to the menu state and the restore
 * state, so a caller can close the context menu without holding either state.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.runtime.MutableState

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

internal class CloseMenuAction(
    private val menu: MutableState<ContextTarget?>,
    private val restore: MutableState<String?>
) : FunctionReferenceImpl(
    0,
    Intrinsics.Kotlin::class.java,
    "closeMenu",
    "CinematicHomeScreen\$closeMenu(Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;)V",
    0
), Function0<Unit> {
    override fun invoke() {
        CinematicHomeScreenKt.`CinematicHomeScreen$closeMenu`(this.menu, this.restore)
    }
}
