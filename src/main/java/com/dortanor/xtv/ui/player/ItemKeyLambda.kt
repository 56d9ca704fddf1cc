package com.dortanor.xtv.ui.player

/**
 * Turns a per-item key function into the index-based form a lazy list expects.
 */
internal class ItemKeyLambda<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
