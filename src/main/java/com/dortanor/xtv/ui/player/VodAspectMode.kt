/*
 * How on-demand video fills the screen: fitted whole inside it, or zoomed to fill it and cropped.
 * Each mode carries its label for the format menu and the PlayerView resize mode it maps to.
 */
package com.dortanor.xtv.ui.player

import androidx.media3.ui.AspectRatioFrameLayout

enum class VodAspectMode(val label: String, val resizeMode: Int) {
    FIT("Ajustar a la pantalla", AspectRatioFrameLayout.RESIZE_MODE_FIT),
    FIT_ZOOM("Ampliar y recortar", AspectRatioFrameLayout.RESIZE_MODE_ZOOM),
}
