package com.dortanor.xtv.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import com.dortanor.xtv.R
import com.dortanor.xtv.data.network.CategoryDto
import com.dortanor.xtv.ui.theme.AdaptiveDepthEngine
import com.dortanor.xtv.ui.theme.LocalXtvAmbient
import com.dortanor.xtv.ui.theme.xtvDarkPalette
import com.dortanor.xtv.ui.theme.xtvFocusBackground
import com.dortanor.xtv.ui.theme.xtvLightPalette
import com.dortanor.xtv.ui.theme.xtvPrimary
import com.dortanor.xtv.ui.theme.xtvSurface
import com.dortanor.xtv.ui.theme.xtvTextPrimary
import java.text.Normalizer

fun platformAssetKey(label: String): String? {
    // This special case is needed because the normalization below turns "+" into a space. The bare
    // word "STAR" matches no entry, so " STAR " would never match " STAR PLUS ".
    if (label.trim().equals("Star+", ignoreCase = true)) return "star_plus"

    // NFD splits accented letters into a base letter plus combining marks, and the \p{M} replace
    // drops those marks, so "É" becomes "E". Any run of characters other than A-Z or 0-9 collapses
    // to one space. The padding spaces on both ends let every phrase be matched as whole words.
    val text = " " +
        Normalizer.normalize(label, Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
            .uppercase()
            .replace("[^A-Z0-9]+".toRegex(), " ")
            .trim() +
        " "

    // Each phrase is searched with a space on both sides, so "MAXIMO" does not hit the "MAX" entry
    // but "MAX 4K" does. If a label contains phrases from several entries, the earliest one in
    // this list wins. When nothing matches the result is null, as for "Canal 24", which becomes "
    // CANAL 24 ".
    return listOf(
        "NETFLIX" to "netflix",
        "AMAZON PRIME" to "prime_video",
        "PRIME VIDEO" to "prime_video",
        "PARAMOUNT PLUS" to "paramount_plus",
        "PARAMOUNT" to "paramount_plus",
        "DISNEY PLUS" to "disney_plus",
        "DISNEY" to "disney_plus",
        "APPLE TV" to "apple_tv",
        "HBO MAX" to "max",
        "MAX" to "max",
        "STAR PLUS" to "star_plus",
        "HULU" to "hulu",
        "VIX" to "vix",
        "PEACOCK" to "peacock",
        "MUBI" to "mubi",
        "CRUNCHYROLL" to "crunchyroll",
    ).firstOrNull { " ${it.first} " in text }?.second
}

/**
 * The value 0 means "no logo", and PlatformCard checks for it to pick the text-only styling. Null
 * and unknown keys both land here.
 */
private fun platformLogo(key: String?): Int = when (key) {
    "netflix" -> R.drawable.brand_netflix
    "prime_video" -> R.drawable.brand_prime_video
    "disney_plus" -> R.drawable.brand_disney_plus
    "max" -> R.drawable.brand_max
    "paramount_plus" -> R.drawable.brand_paramount_plus
    "apple_tv" -> R.drawable.brand_apple_tv
    "hulu" -> R.drawable.brand_hulu
    "vix" -> R.drawable.brand_vix
    "peacock" -> R.drawable.brand_peacock
    "crunchyroll" -> R.drawable.brand_crunchyroll
    "mubi" -> R.drawable.brand_mubi
    "star_plus" -> R.drawable.brand_star_plus
    else -> 0
}

/**
 * Unknown keys keep the category's own name as the label.
 */
private fun platformLabel(key: String?, fallback: String): String = when (key) {
    "netflix" -> "Netflix"
    "prime_video" -> "Prime Video"
    "disney_plus" -> "Disney+"
    "max" -> "Max"
    "paramount_plus" -> "Paramount+"
    "apple_tv" -> "Apple TV+"
    "hulu" -> "Hulu"
    "vix" -> "ViX"
    "peacock" -> "Peacock"
    "crunchyroll" -> "Crunchyroll"
    "mubi" -> "MUBI"
    "star_plus" -> "Star+"
    else -> fallback
}

@Composable
fun XtvPlatformCategoryRow(
    categories: List<CategoryDto>,
    selectedId: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    onAll: (() -> Unit)? = null,
    allSelected: Boolean = false,
    allModifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
) {
    // The row is a focus group, so D-pad focus moves among its cards as one unit.
    LazyRow(
        modifier = modifier
            .fillMaxWidth()
            .focusGroup()
            .safeFocusRestorer(),
        state = state,
        contentPadding = PaddingValues(
            horizontal = 6.dp,
            vertical = 7.dp,
        ),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (onAll != null) {
            // This fixed key must not equal any category id, because LazyRow keys have to be
            // unique.
            item(key = "__all_platforms__") {
                // logoRes = 0 gives a text-only card with the neutral surface colors and the
                // larger compact font.
                PlatformCard(
                    label = "Todos",
                    logoRes = 0,
                    selected = allSelected,
                    onClick = onAll,
                    modifier = allModifier,
                    compact = true,
                )
            }
        }

        // Items are keyed by category id, so focus and item state follow a category when the list
        // reorders. A duplicate id would break the unique-key rule.
        items(categories, key = { it.id }) { category ->
            val key = platformAssetKey(category.name)
            val label = platformLabel(key, category.name)
            val logo = platformLogo(key)
            PlatformCard(
                label = label,
                logoRes = logo,
                selected = selectedId == category.id,
                onClick = { onSelect(category.id) },
                lightSurface = key in setOf("apple_tv", "star_plus", "max", "peacock", "mubi"),
            )
        }
    }
}

@Composable
private fun PlatformCard(
    label: String,
    logoRes: Int,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    lightSurface: Boolean = false,
) {
    val ambient = LocalXtvAmbient.current
    val context = LocalContext.current
    var focused by remember { mutableStateOf(false) }
    // The focus state drives the depth profile, which supplies the card's zIndex and its focused
    // border.
    val depthProfile = AdaptiveDepthEngine.resolveProfile(focused, false)
    // A selected card keeps a 1dp primary-color outline even when it is not focused.
    val border = if (selected) Border(BorderStroke(1.dp, xtvPrimary)) else Border.None

    Card(
        onClick = onClick,
        modifier = modifier
            .width(if (compact) 96.dp else 136.dp)
            .height(64.dp)
            .semantics {
                this.selected = selected
            }
            .zIndex(depthProfile.zIndex)
            .onFocusChanged {
                focused = it.isFocused
                // The artwork is only sent when focus is gained on a card with a logo. The
                // drawable id is passed as its decimal string.
                if (it.isFocused && logoRes != 0) ambient.showArtwork(logoRes.toString())
            },
        colors = CardDefaults.colors(
            containerColor = if (logoRes == 0) xtvSurface else {
                if (lightSurface) Color(0xFFF1F3F7) else xtvDarkPalette.surface
            },
            focusedContainerColor = if (logoRes == 0) xtvFocusBackground else {
                if (lightSurface) Color.White else xtvDarkPalette.surfaceVariant
            },
        ),
        scale = CardDefaults.scale(
            focusedScale = 1f,
        ),
        border = CardDefaults.border(
            border,
            depthProfile.border,
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            if (logoRes != 0) {
                // The request is remembered per context and logo id, so it is rebuilt only when
                // either of those changes. It decodes at 240x100 pixels and then draws inside a
                // 104x30dp box.
                val imageRequest = remember(context, logoRes) {
                    ImageRequest.Builder(context)
                        .data(logoRes)
                        .size(240, 100)
                        .build()
                }
                AsyncImage(
                    model = imageRequest,
                    contentDescription = null,
                    modifier = Modifier
                        .width(104.dp)
                        .height(30.dp),
                    contentScale = ContentScale.Fit,
                )
                Spacer(Modifier.height(3.dp))
            }
            // The text color follows the same three-way choice as the container color, so the
            // label stays readable on a light, dark or neutral surface.
            val palette = if (logoRes == 0) xtvTextPrimary else {
                if (lightSurface) xtvLightPalette.text else xtvDarkPalette.text
            }
            Text(
                text = label,
                color = palette,
                fontSize = if (compact) 18.sp else 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
