/*
 * Maps an index to the content type of items[index], and throws for an index outside the list.
 */
package com.dortanor.xtv.ui.search

class SearchItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
