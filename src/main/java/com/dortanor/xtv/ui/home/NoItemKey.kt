/*
 * Key function that returns null for every item, whatever its value.
 */
package com.dortanor.xtv.ui.home

object NoItemKey : Function1<Any?, Void?> {
    override fun invoke(value: Any?): Void? = null
}
