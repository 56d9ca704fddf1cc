/*
 * Key lambda for titles that returns null for every title.
 */
package com.dortanor.xtv.ui.myxtv

import com.dortanor.xtv.data.Title

internal object SectionItemsNullKey : (Title) -> Nothing? {
    override fun invoke(title: Title): Nothing? = null
}
