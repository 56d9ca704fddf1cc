/*
 * Composable content for the lazy list's add-profile item, which opens the create form on click.
 */
package com.dortanor.xtv.ui.profiles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ProfileSelectionCreateItem(
    private val createError: MutableState<String?>,
    private val createOpen: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") itemScope: LazyItemScope) {
        // remember keeps the same click lambda across recompositions. The lambda clears the
        // previous create error before opening the form.
        AddProfileCard(onClick = remember { { createError.value = null; createOpen.value = true } })
    }
}
