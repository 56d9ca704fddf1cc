/*
 * Click action that passes its fixed category name and the selected-category state to
 * setSelectedCategory.
 */
package com.dortanor.xtv.ui

internal class SelectCategory(
    private val cat: String,
    private val selectedCategory: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedCategory.value = cat
    }
}
