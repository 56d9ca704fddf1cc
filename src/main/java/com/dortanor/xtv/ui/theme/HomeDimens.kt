/*
 * Holds home-screen sizing constants: a focused-card scale factor plus height and card fractions
 * per row type.
 */
package com.dortanor.xtv.ui.theme

object HomeDimens {
    /**
     * A 200 dp card scales to 206 dp.
     */
    const val CardFocusScale = 1.03f

    const val LiveHeightFraction = 0.080f
    const val ContinueHeightFraction = 0.105f
    const val DiscoverHeightFraction = 0.085f
    const val MyListHeightFraction = 0.085f
    const val HeroHeightFraction = 0.42f


    const val LiveCardFraction = 0.170f
    const val ContinueCardFraction = 0.235f
    const val DiscoverCardFraction = 0.130f
    const val MyListCardFraction = 0.130f
}
