/*
 * Walks the top tab bar with the D-pad. From Home it goes up to the bar and back down, twice. It
 * then visits each tab, checking that tab's marker text, that the tab is selected and that focus
 * stays on it. Finally Back goes from Ajustes' content to the bar and then to Home. selectedTab
 * reads selection from the Compose semantics tree, so it is independent of focus.
 */
package com.dortanor.xtv.shell

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.getOrNull
import com.dortanor.xtv.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ShellNavigationTest : AppHarness() {
    /**
     * Finds nodes with Role.Tab and Selected true in the unmerged tree, takes the text of the
     * first child that has any, joining multi-part text, and returns "" when no tab is selected.
     */
    private fun selectedTab(): String = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Selected, true) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab), useUnmergedTree = true)
        .fetchSemanticsNodes().mapNotNull { node -> node.children.firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() } }
        .firstOrNull().orEmpty()

    @Test
    fun theBarOpensEachTabsScreenAndBackGoesToTheBarThenHome() {
        signInToHome()
        assertEquals("Inicio", selectedTab())
        // Up finds the bar's tab and Down goes back to Home, each time (the bar restores its tab).
        repeat(2) {
            focusOn("▶ [Inicio]", "DPAD_UP", max = 4)
            press("DPAD_DOWN"); settle()
            // Down leaves the bar: the focused line is neither empty nor a tab line starting with
            // "▶ [".
            assertFalse(focused().startsWith("▶ [") || focused().isEmpty())
        }
        // linkedMapOf keeps this order, so openTab moves along the bar from tab to tab in this
        // sequence.
        val screens = linkedMapOf(
            "Películas" to "Todo el catálogo",
            "Series" to "Casa de Sombras",
            "Buscar" to "Escribe al menos dos letras",
            "Mi XTV" to "Tu lista, tus canales y tu progreso.",
            "Ajustes" to "A tu manera",
        )
        // Along the bar with the D-pad: center opens the tab's screen and focus stays on the tab.
        for ((tab, marker) in screens) {
            openTab(tab)
            waitForText(marker, 8_000)
            assertEquals(tab, selectedTab())
            assertEquals("▶ [$tab]", focused())
        }
        // After the last tab, Down moves into Ajustes' content.
        press("DPAD_DOWN"); settle()
        assertFalse("Down stays on the bar", focused().startsWith("▶ [") || focused().isEmpty())
        // The first Back leaves the content but keeps Ajustes open and selected; the second Back
        // returns to Home.
        press("BACK"); settle()
        assertTrue(screen().contains("A tu manera"))
        assertEquals("Ajustes", selectedTab())
        press("BACK"); settle()
        waitForText("PELÍCULA DESTACADA")
    }
}
