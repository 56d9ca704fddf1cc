/*
 * A key function that returns null for every argument it gets.
 */
package com.dortanor.xtv.ui

private object DemoMoviesKeyNull : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
