/*
 * Four fixed cases whose ordinals follow the order declared below.
 */
package com.dortanor.xtv.ui.home

/** Which layout variant the home screen shows. */
enum class HomeVariant {
    DISCOVERY,
    RETURNING,
    LIVE_EVENT,
    RECOVERY
}
