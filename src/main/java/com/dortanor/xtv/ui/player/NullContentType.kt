/*
 * Content-type function that gives every item the same null type.
 */
package com.dortanor.xtv.ui.player

internal object NullContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? {
        return null
    }
}
