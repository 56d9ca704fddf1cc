/*
 * Checks that XtvExperienceStore writes appearance choices so that a fresh store over the same
 * context reads them back, and that saving does not touch the separately set reduced_motion flag.
 * The expected values follow from the calls made: one accent toggle gives BLUE, one clock toggle
 * gives H12, and two text cycles give COMPACT.
 */
package com.dortanor.xtv.settings

import androidx.test.core.app.ApplicationProvider
import com.dortanor.xtv.ui.settings.XtvAccentPalette
import com.dortanor.xtv.ui.settings.XtvClockDisplay
import com.dortanor.xtv.ui.settings.XtvExperienceStore
import com.dortanor.xtv.ui.settings.XtvTextSize
import com.dortanor.xtv.ui.settings.XtvThemeMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XtvExperienceStoreTest {
    @Test
    fun appearanceChoicesSurviveANewStoreAndKeepTheOtherFlags() {
        val store = XtvExperienceStore(ApplicationProvider.getApplicationContext())
        store.set("reduced_motion", true)
        val changed = store.read().toggleAccent().toggleClock().cycleText().cycleText()
            .copy(themeMode = XtvThemeMode.LIGHT)
        store.save(changed)
        // The values come from a second store instance, so they are read from storage rather than
        // from the first object.
        val again = XtvExperienceStore(ApplicationProvider.getApplicationContext()).read()
        assertEquals(XtvAccentPalette.BLUE, again.palette)
        assertEquals(XtvClockDisplay.H12, again.clockDisplay)
        assertEquals(XtvTextSize.COMPACT, again.textSize)
        assertEquals(XtvThemeMode.LIGHT, again.themeMode)
        assertEquals(true, again.reducedMotion)
        // The accent toggle alternates between two palettes, so toggling BLUE gives GOLD again.
        assertEquals(XtvAccentPalette.GOLD, again.toggleAccent().palette)
    }
}
