package com.dortanor.xtv.ui.home

/**
 * Tracks the current and previous hero frames during a transition, plus a revision number.
 */
data class HomeHeroPresentation(
    val current: HomeHeroFrame? = null,
    val previous: HomeHeroFrame? = null,
    val transitioning: Boolean = false,
    val revision: Long = 0L,
)
