/*
 * Key function that ignores its argument and always returns null.
 */
package com.dortanor.xtv.ui.epg

object ItemKeyDefault : (Any?) -> Nothing? {
    override fun invoke(o: Any?): Nothing? = null
}
