/*
 * A function that ignores its argument and always returns null.
 */
package com.dortanor.xtv.ui

// ── Helpers privados (sin dependencias globales) ─────────────────────────────

private object NoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
