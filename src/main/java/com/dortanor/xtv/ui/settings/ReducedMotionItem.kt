/*
 * Renders a toggle row for reduced motion: the label and the selected state come from prefs, and a
 * click stores the inverted value under reduced_motion.
 */
package com.dortanor.xtv.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ReducedMotionItem(prefs: XtvExperiencePreferences, store: XtvExperienceStore) {
    PreferenceAction(
        title = "Reducir movimiento",
        value = if (prefs.reducedMotion) "Activado" else "Desactivado",
        description = "Reduce las transiciones y la profundidad de foco.",
        checked = prefs.reducedMotion
    ) { store.set("reduced_motion", !prefs.reducedMotion) }
}
