/*
 * Yields row-scoped composable content that shows the given tag as plain text, suitable for a
 * content slot.
 */
package com.dortanor.xtv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Text

@OptIn(ExperimentalTvMaterial3Api::class)
private fun searchButtonTagContent(tag: String): @Composable RowScope.() -> Unit = {
	Text(tag)
}
