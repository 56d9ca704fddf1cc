/*
 * Key function that ignores its item and always returns null.
 */
package com.dortanor.xtv.ui.player

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Void? = null
}
