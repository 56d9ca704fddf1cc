/*
 * Pushes artwork to the ambient controller, chosen by preferredAmbientArtwork from the hero item's
 * backdrop and poster, depending on the actual focus key.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.dortanor.xtv.ui.theme.XtvAmbientController
import com.dortanor.xtv.ui.theme.preferredAmbientArtwork

internal suspend fun showAmbientArtwork(
    ambient: XtvAmbientController,
    hero: HomeItem?,
    currentSlide: HeroSlide?,
    actualFocus: MutableState<String?>,
    heroPresentation: State<HomeHeroPresentation>,
) {
    // Focus keys containing '|' leave the ambient artwork untouched.
    if (actualFocus.value?.contains("|") != true) {
        // With no hero or no media, null is passed to showArtwork. A null focus key also reaches
        // this call.
        ambient.showArtwork(hero?.media?.let { preferredAmbientArtwork(it.backdrop, it.poster) })
    }
}
