/*
 * Applies the captured filter value through the callback when invoked.
 */
package com.dortanor.xtv.ui.sports

private class ArenaFilterAction(
    private val onFilter: (String) -> Unit,
    private val filter: String,
) : () -> Unit {
        override fun invoke() {
            onFilter(filter)
        }
    }
