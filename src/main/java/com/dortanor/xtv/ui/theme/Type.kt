/*
 * Defines a variable-font family and a TV Material3 Typography built on it. Each of the four
 * family entries loads the same font resource and sets its weight axis to match its declared
 * FontWeight. Display, headline and title styles draw from that family, while body and label
 * styles use the platform sans-serif.
 */
package com.dortanor.xtv.ui.theme

import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.FontWeight.Companion.Medium
import androidx.compose.ui.text.font.FontWeight.Companion.Normal
import androidx.compose.ui.text.font.FontWeight.Companion.SemiBold
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Typography
import com.dortanor.xtv.R

/**
 * Compose picks an entry by its FontWeight, but the glyph thickness comes from the wght variation,
 * so each pair must stay matched. For example, SemiBold is 600 and is paired with weight(600);
 * changing only one of the two would render a different weight than requested.
 */
@OptIn(ExperimentalTextApi::class)
val XtvDisplayFamily = FontFamily(
    Font(
        R.font.xtv_display,
        FontWeight.Normal,
        variationSettings = FontVariation.Settings(FontVariation.weight(400))
    ),
    Font(
        R.font.xtv_display,
        FontWeight.Medium,
        variationSettings = FontVariation.Settings(FontVariation.weight(500))
    ),
    Font(
        R.font.xtv_display,
        FontWeight.SemiBold,
        variationSettings = FontVariation.Settings(FontVariation.weight(600))
    ),
    Font(
        R.font.xtv_display,
        FontWeight.Bold,
        variationSettings = FontVariation.Settings(FontVariation.weight(700))
    )
)

/**
 * Most display, headline and title styles request SemiBold, which resolves to the 600 entry above.
 * titleMedium and titleSmall request Medium, which resolves to the 500 entry. Sizes, line heights
 * and letter spacing are in sp, so they scale with the user's font-size setting; only displayLarge
 * tightens its spacing, by -0.25.sp.
 */
val XtvTypography = Typography(
    // Display, headline and title styles use the display font
    displayLarge = TextStyle(fontWeight = SemiBold, fontSize = 57.sp, fontFamily = XtvDisplayFamily, letterSpacing = (-0.25).sp, lineHeight = 64.sp),
    displayMedium = TextStyle(fontWeight = SemiBold, fontSize = 45.sp, fontFamily = XtvDisplayFamily, letterSpacing = 0.sp, lineHeight = 52.sp),
    displaySmall = TextStyle(fontWeight = SemiBold, fontSize = 36.sp, fontFamily = XtvDisplayFamily, letterSpacing = 0.sp, lineHeight = 44.sp),
    headlineLarge = TextStyle(fontWeight = SemiBold, fontSize = 32.sp, fontFamily = XtvDisplayFamily, letterSpacing = 0.sp, lineHeight = 40.sp),
    headlineMedium = TextStyle(fontWeight = SemiBold, fontSize = 28.sp, fontFamily = XtvDisplayFamily, letterSpacing = 0.sp, lineHeight = 36.sp),
    headlineSmall = TextStyle(fontWeight = SemiBold, fontSize = 24.sp, fontFamily = XtvDisplayFamily, letterSpacing = 0.sp, lineHeight = 32.sp),
    titleLarge = TextStyle(fontWeight = SemiBold, fontSize = 22.sp, fontFamily = XtvDisplayFamily, letterSpacing = 0.sp, lineHeight = 28.sp),
    titleMedium = TextStyle(fontWeight = Medium, fontSize = 16.sp, fontFamily = XtvDisplayFamily, letterSpacing = 0.15.sp, lineHeight = 24.sp),
    titleSmall = TextStyle(fontWeight = Medium, fontSize = 14.sp, fontFamily = XtvDisplayFamily, letterSpacing = 0.1.sp, lineHeight = 20.sp),
    // Body and label styles use the system sans-serif
    bodyLarge = TextStyle(fontWeight = Normal, fontSize = 16.sp, fontFamily = FontFamily.SansSerif, letterSpacing = 0.5.sp, lineHeight = 24.sp),
    bodyMedium = TextStyle(fontWeight = Normal, fontSize = 14.sp, fontFamily = FontFamily.SansSerif, letterSpacing = 0.25.sp, lineHeight = 20.sp),
    bodySmall = TextStyle(fontWeight = Normal, fontSize = 12.sp, fontFamily = FontFamily.SansSerif, letterSpacing = 0.4.sp, lineHeight = 16.sp),
    labelLarge = TextStyle(fontWeight = Medium, fontSize = 14.sp, fontFamily = FontFamily.SansSerif, letterSpacing = 0.1.sp, lineHeight = 20.sp),
    labelMedium = TextStyle(fontWeight = Medium, fontSize = 12.sp, fontFamily = FontFamily.SansSerif, letterSpacing = 0.5.sp, lineHeight = 16.sp),
    labelSmall = TextStyle(fontWeight = Medium, fontSize = 11.sp, fontFamily = FontFamily.SansSerif, letterSpacing = 0.5.sp, lineHeight = 16.sp)
)
