/*
 * Checks that a like given to the first title of a Home rail is shown on that title again after
 * the app is relaunched.
 */
package com.dortanor.xtv.sync

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dortanor.xtv.AppHarness
import com.dortanor.xtv.shell.downToPoster
import com.dortanor.xtv.shell.settle
import com.dortanor.xtv.shell.signInToHome
import org.junit.Test

class ReactionTest : AppHarness() {
    /** Down to Home's first rail title (a focused poster shows its initials) and opens its detail. */
    private fun openFirstRailTitle() {
        downToPoster(30_000)
        press("DPAD_CENTER"); settle()
        waitForText("Me gusta", 8_000)
    }

    @Test
    fun aLikeOnATitleShowsOnItAgainAfterARestart() {
        signInToHome()
        openFirstRailTitle()
        compose.onNodeWithText("Me gusta").performClick(); settle()
        waitForText("✓ Me gusta")
        // Waits for a successful PUT of the active profile's items, so the relaunch only happens
        // after that save has gone through.
        waitAdvancing { backend.requests.any { it.startsWith("PUT /api/v1/profiles/active/items 200") } }

        relaunch()
        waitForText("Películas destacadas", 45_000)
        openFirstRailTitle()
        waitForText("✓ Me gusta")
    }
}
