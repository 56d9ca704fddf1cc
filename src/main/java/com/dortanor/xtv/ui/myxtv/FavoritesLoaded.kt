/*
 * Sets the view model's favorites-loaded flag to true after a load.
 */
package com.dortanor.xtv.ui.myxtv

import com.dortanor.xtv.data.Title

internal suspend fun favoritesLoaded(model: MyXtvViewModel, list: List<Title>) {
    model.favoritesLoadedState.value = true
}
