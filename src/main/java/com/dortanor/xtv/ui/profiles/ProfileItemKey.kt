/*
 * Adapts a key function of index and item into a function of index alone, reading the item from
 * items.
 */
package com.dortanor.xtv.ui.profiles

/**
 * Calcula la key de un item a partir de su índice y del item en esa posición.
 */
class ProfileItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
