/*
 * Turns a list index into a content type by applying contentType to items[index].
 */
package com.dortanor.xtv.ui

import com.dortanor.xtv.data.Title

class DemoTitleItemContentType(
    private val contentType: (Title) -> Any?,
    private val items: List<Title>,
) : (Int) -> Any? {
    override fun invoke(index: Int) : Any? {
        return contentType(items[index])
    }
}
