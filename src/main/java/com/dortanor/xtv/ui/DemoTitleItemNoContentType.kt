/*
 * Content-type function returning null for every item, giving items no distinct type.
 */
package com.dortanor.xtv.ui

object DemoTitleItemNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
