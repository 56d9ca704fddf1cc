/*
 * Turns a per-item content-type function into an index lookup over one fixed item list.
 */
package com.dortanor.xtv.ui.home

/** Content type of the rail item at index [i], as given by [contentType]. */
class HomeRailContentType(
    private val contentType: (HomeItem) -> Any?,
    private val items: List<HomeItem>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
