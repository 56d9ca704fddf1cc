/*
 * Starts every home section refresh at the same time as sibling coroutines in the caller's scope.
 * Because it is an extension on CoroutineScope, cancelling that scope cancels all seven refreshes.
 */
package com.dortanor.xtv.ui.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class RefreshLaunchAction(
    private val model: HomeViewModel
) {
    fun CoroutineScope.launchAll(): Job {
        launch { model.refreshSection1() }
        launch { model.refreshSection2() }
        launch { model.refreshSection3() }
        launch { model.refreshSection4() }
        launch { model.refreshSection5() }
        launch { model.refreshSection6() }
        // Only the live-highlights job is returned, so a caller joining it does not wait for the
        // six section refreshes.
        return launch { RefreshLiveHighlightsAction(model).run() }
    }
}
