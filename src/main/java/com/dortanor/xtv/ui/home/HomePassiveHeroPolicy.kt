/*
 * Decides whether the Home hero may advance on its own, and sets the pace at which it does.
 */
package com.dortanor.xtv.ui.home

/**
 * Pure gate for hero rotation: automatic movement yields to every user or
 * focus signal in the Home shell.
 */
fun homeHeroCanRotate(
    count: Int,
    isLoading: Boolean,
    userInteracted: Boolean,
    pinned: Boolean,
    inDialog: Boolean,
    playingFullscreen: Boolean,
    hasRecovery: Boolean,
    focusKey: String?
): Boolean = count > 1 &&
    !isLoading &&
    !userInteracted &&
    !pinned &&
    !inDialog &&
    !playingFullscreen &&
    !hasRecovery &&
    (focusKey == null || focusKey.startsWith("hero-"))

/**
 * The pause between automatic hero advances, in milliseconds.
 */
const val HOME_PASSIVE_HERO_INTERVAL_MS = 5_000L
