/*
 * Returns the key function's result for the list item at an index; an out-of-range index throws.
 */
package com.dortanor.xtv.ui.home

public class HomeRailItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    public override operator fun invoke(index: Int): Any? {
        return this.key(this.items.get(index))
    }
}
