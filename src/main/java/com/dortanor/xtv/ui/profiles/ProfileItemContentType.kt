/*
 * Supplies a content type for each index in the same one-argument form as ProfileItemKey, reading
 * items at the index before returning.
 */
package com.dortanor.xtv.ui.profiles

/**
 * Devuelve el contentType de un item; siempre es null.
 */
class ProfileItemContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // contentType identifica el tipo de item para que Compose
        // reuse los nodos del árbol de layout eficientemente.
        @Suppress("UNUSED_EXPRESSION")
        items[index]
        return null
    }
}
