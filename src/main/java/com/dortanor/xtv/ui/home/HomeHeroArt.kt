/*
 * Declares four constants with no fields or behaviour of their own.
 */
package com.dortanor.xtv.ui.home

enum class HomeHeroArt {
    LANDSCAPE,
    POSTER,
    LOGO,
    NONE,
}
