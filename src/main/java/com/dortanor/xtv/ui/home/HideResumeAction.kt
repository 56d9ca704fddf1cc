/*
 * Undoes hiding a resume entry: first restores the saved home-media row, then syncs the item as
 * not hidden.
 */
package com.dortanor.xtv.ui.home

import com.dortanor.xtv.data.local.HomeMediaEntity

internal class HideResumeAction(
    private val model: HomeViewModel,
    private val old: HomeMediaEntity,
    private val item: HomeItem,
) {
    suspend operator fun invoke() {
        model.db.homeMediaDao().put(old)
        model.syncResumeHidden(item, false)
    }
}
