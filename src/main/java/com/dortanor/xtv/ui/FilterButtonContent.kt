package com.dortanor.xtv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Text

@OptIn(ExperimentalTvMaterial3Api::class)
private fun filterButtonContent(filter: String, isSelected: Boolean): @Composable RowScope.() -> Unit = {
	Text(text = if (isSelected) "●  ${filter}" else filter,)
}
