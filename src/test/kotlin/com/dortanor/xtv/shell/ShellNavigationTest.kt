package com.dortanor.xtv.shell

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.getOrNull
import com.dortanor.xtv.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class ShellNavigationTest : AppHarness() {
    private fun selectedTab(): String = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Selected, true), useUnmergedTree = true)
        .fetchSemanticsNodes().mapNotNull { node -> node.children.firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() } }
        .firstOrNull().orEmpty()

    @Test
    fun everyTabOpensItsScreenAndBackGoesToTheBarThenHome() {
        signInToHome()
        assertEquals("Inicio", selectedTab())
        val screens = linkedMapOf(
            "Películas" to "Todo el catálogo",
            "Series" to "Casa de Sombras",
            "Buscar" to "Escribe al menos dos letras",
            "Mi XTV" to "Tu lista, tus canales y tu progreso.",
            "Ajustes" to "A tu manera",
            "En Vivo" to "Televisión en directo",
        )
        for ((tab, marker) in screens) {
            openTab(tab)
            runCatching { waitForText(marker, 8_000) }.onFailure { println("== $tab ==\n" + screen()) }.getOrThrow()
            assertEquals(tab, selectedTab())
            press("DPAD_DOWN"); settle()
            assertFalse("$tab: Down stays on the bar", focused().startsWith("▶ [") || focused().isEmpty())
            press("BACK"); settle()
            // Live's own BACK leaves the screen at once (EpgScreen → popBackStack); the others go up
            // to the bar first.
            if (tab != "En Vivo") {
                waitAdvancing(5_000) { focused() == "▶ [$tab]" }
                press("BACK"); settle()
            }
            waitForText("Películas destacadas")
            assertEquals("Inicio", selectedTab())
            waitAdvancing(5_000) { focused().isNotEmpty() }
        }
    }
}
