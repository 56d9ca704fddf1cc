/*
 * Turns a list index into a content type via contentTypes on list[index].
 */
package com.dortanor.xtv.ui

private class DemoMoviesContentTypeFunction(
    private val contentTypes: (Any?) -> Any?,
    private val list: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentTypes(list[index])
}
