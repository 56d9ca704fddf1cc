/*
 * Flips the favorite status of one held title through the library view model when it is invoked.
 */
package com.dortanor.xtv.ui.search

import com.dortanor.xtv.data.Title
import com.dortanor.xtv.ui.myxtv.MyXtvViewModel

internal class ToggleFavoriteAction(
    private val library: MyXtvViewModel,
    private val media: Title
) : () -> Unit {
    override fun invoke() {
        library.toggleFavorite(media)
    }
}
