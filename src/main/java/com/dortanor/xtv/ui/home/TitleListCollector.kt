/*
 * Replaces the titles field of the view model's mutable state with each emitted list.
 */
package com.dortanor.xtv.ui.home

import com.dortanor.xtv.data.Title

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class TitleListCollector(private val viewModel: HomeViewModel) : FlowCollector<List<Title>> {
    override suspend fun emit(value: List<Title>) {
        // The atomic update keeps concurrent changes to other fields.
        viewModel.mutable.update {
            it.copy(
                favorites = value
            )
        }
    }
}
