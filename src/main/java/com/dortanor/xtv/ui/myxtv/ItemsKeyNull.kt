/*
 * Provides a single shared key function whose result is always null.
 */
package com.dortanor.xtv.ui.myxtv

// Default item key: no key for any item.
object ItemsKeyNull : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
