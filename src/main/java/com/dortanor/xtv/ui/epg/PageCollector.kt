/*
 * Applies each emitted live page to the view model's state: it syncs the clock to the server time,
 * replaces categories when the flag is on, then refreshes the focused channel and its program list
 * from that channel's row.
 */
package com.dortanor.xtv.ui.epg

import com.dortanor.xtv.data.focusChannel
import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.data.network.CategoryDto
import com.dortanor.xtv.data.network.LiveExperiencePageDto
import kotlinx.coroutines.flow.FlowCollector

internal class PageCollector(private val viewModel: EpgViewModel) :
    FlowCollector<LiveExperiencePageDto?> {
    override suspend fun emit(value: LiveExperiencePageDto?) {
        // A null page leaves all state untouched.
        val page = value ?: return
        with(viewModel) {
            clock.synchronize(page.serverTimeUtc)
            if (r02Enabled.value) {
                _categories.value =
                    page.categories.map { CategoryDto(it.id, it.name, it.parentId) }
            }
            // With no focused channel, or no row under its stream id, only the clock and
            // categories change.
            val focused: ChannelEntity = _focusedChannel.value ?: return@with
            val row = experience.rows.value[focused.streamId] ?: return@with
            _focusedChannel.value = row.focusChannel() ?: focused
            // Programs are replaced only when the row has no event; if both programs are null the
            // list becomes empty.
            if (row.event == null) {
                _focusedEpg.value = listOfNotNull(row.currentProgram, row.nextProgram)
            }
        }
    }
}
