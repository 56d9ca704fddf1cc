/*
 * Returns null for every item and ignores its argument.
 */
package com.dortanor.xtv.ui.components

internal object DefaultItemKey : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? = null
}
