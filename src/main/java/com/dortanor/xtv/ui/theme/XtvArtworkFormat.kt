/*
 * Artwork roles with width-to-height ratios; Logo reuses 16:9.
 */
package com.dortanor.xtv.ui.theme

/** The on-screen role artwork fills, with its aspect ratio (width / height). */
enum class XtvArtworkFormat(val ratio: Float) {
    Poster(2f / 3f), Landscape(16f / 9f), Logo(16f / 9f);
}
