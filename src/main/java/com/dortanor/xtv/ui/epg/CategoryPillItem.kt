/*
 * Draws one category pill for each lazy-list index. It looks up the category at that index, shows
 * its name through liveCategoryName, and marks it selected when its id matches selectedCategoryId.
 * Its click handler passes that category to onCategorySelected. Change bits decide whether the
 * body runs or the group is skipped.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.dortanor.xtv.data.liveCategoryName
import com.dortanor.xtv.data.network.CategoryDto
import com.dortanor.xtv.ui.components.XtvCategoryPill

class CategoryPillItem(val items: List<CategoryDto>, val selectedCategoryId: String, val onCategorySelected: (CategoryDto) -> Unit) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Dirty flags: bits for the item scope and the index parameter
        var dirty: Int
        // When the caller gave no state for item (bits 2 and 4 clear), the composer is asked: 4
        // means changed, 2 means unchanged.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(item)) 4 else 2)
        } else {
            dirty = changed
        }
        // Index uses bits 16 and 32 the same way; changed=0 with a changed item and the same index
        // gives 4|16=20.
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body runs unless the masked bits equal 146; otherwise the group is skipped.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // Throws if index is outside items.
            val cat = items[index]
            // Each startReplaceGroup needs a matching endReplaceGroup, innermost first.
            composer.startReplaceGroup(790642856)
            val name = liveCategoryName(cat.name)
            val isSelected = (selectedCategoryId == cat.id)
            composer.startReplaceGroup(-1221418003)
            // Reuse the remembered click handler unless the callback or category changed
            val invalid = composer.changed(onCategorySelected) or composer.changed(cat)
            var remembered = composer.rememberedValue()
            if (invalid || remembered == Composer.Empty) {
                remembered = { onCategorySelected(cat) }
                composer.updateRememberedValue(remembered)
            }
            val onClick = remembered as Function0<Unit>
            composer.endReplaceGroup()
            XtvCategoryPill(
                title = name,
                isSelected = isSelected,
                onClick = onClick,
                null,
                composer,
                0,
                8,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
