/*
 * A shared single-instance action that does nothing when invoked.
 */
package com.dortanor.xtv.ui.home

internal object HomeRailNoopAction : () -> Unit {
    override fun invoke() {}
}
