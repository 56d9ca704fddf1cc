/*
 * Click action that passes the current moment and the chosen facet's id to onSelect.
 */
package com.dortanor.xtv.ui.epg

import com.dortanor.xtv.data.network.LiveSportFacetDto

internal class SelectSportAction(
    private val onSelect: (String, String?) -> Unit,
    private val moment: String,
    private val item: LiveSportFacetDto,
) : Function0<Unit> {
    override fun invoke() {
        onSelect(moment, item.id)
    }
}
