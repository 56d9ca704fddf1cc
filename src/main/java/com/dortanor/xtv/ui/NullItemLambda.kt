/*
 * Shared function ignoring its argument; Nothing? makes null its only possible result.
 */
package com.dortanor.xtv.ui

private object NullItemLambda : (Any) -> Nothing? {
    override fun invoke(it: Any): Nothing? = null
}
