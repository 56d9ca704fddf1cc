/*
 * Turns a list index into an item key by applying key to items[index].
 */
package com.dortanor.xtv.ui

import com.dortanor.xtv.data.Title

class DemoTitleItemKey(
    private val key: (Title) -> Any,
    private val items: List<Title>,
) : (Int) -> Any {
    override fun invoke(index: Int) : Any {
        return key(items[index])
    }
}
