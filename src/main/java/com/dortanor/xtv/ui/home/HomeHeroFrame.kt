/*
 * Pairs a hero slide with its optional image, art and background colour.
 */
package com.dortanor.xtv.ui.home

import coil3.Image

data class HomeHeroFrame(
    val slide: HeroSlide,
    val image: Image? = null,
    val art: HomeHeroArt = HomeHeroArt.NONE,
    val color: Int = 0xFF101820.toInt(),
)
