/*
 * Returns null for every item, whatever argument it receives.
 */
package com.dortanor.xtv.ui.components

internal object DefaultContentType : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? = null
}
