package com.dortanor.xtv.ui.components

import androidx.compose.ui.graphics.Color

/** Matte color behind channel logos. */
val XtvChannelLogoMatte: Color = Color(0xFF778694)
