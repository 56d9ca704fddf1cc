/*
 * Animation durations in milliseconds for home focus and hero transitions.
 */
package com.dortanor.xtv.ui.theme

object HomeMotionTokens {
    const val FocusMillis = 130
    const val HeroIndicatorMillis = 160
    const val HeroArtworkMillis = 230
}
