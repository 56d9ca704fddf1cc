/*
 * Renders the text side of a home hero banner from one hero frame. It stacks, in order, an
 * optional freshness label, the slide kicker, the title, a sports event start time, a metadata
 * line and a short description. Compact mode tightens the spacing and shrinks the type and
 * description lines.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dortanor.xtv.ui.components.xtvContextInput
import com.dortanor.xtv.ui.theme.XtvPrimary
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvTextSecondary
import com.dortanor.xtv.ui.theme.XtvTypography
import java.util.Locale

/**
 * Rows whose source value is missing or blank are left out entirely, so the column only spaces the
 * rows that are actually shown.
 */
@Composable
private fun HomeHeroEditorial(
    frame: HomeHeroFrame,
    compact: Boolean,
    modifier: Modifier,
    freshnessLabel: String? = null
) {
    val media = frame.slide.item.media
    // The title is resolved with a flag set only for RETRY_RECOVERY slides, so those slides may
    // show different title text than the raw media title.
    val title = homeHeroDisplayTitle(
        media.title,
        frame.slide.actionType == HeroActionType.RETRY_RECOVERY
    )
    // Titles longer than 36 characters get smaller type; a 40-character title in non-compact mode
    // uses 34sp on 38sp lines instead of 41sp on 45sp.
    val longTitle = title.length > 36
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(if (compact) 5.dp else 8.dp)
    ) {
        // A null or blank label adds no row.
        freshnessLabel?.takeIf { it.isNotBlank() }?.let { label ->
            Text(
                text = label,
                color = XtvTextSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1
            )
        }
        Text(
            text = frame.slide.kicker,
            color = XtvPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
        Text(
            text = title,
            color = XtvTextPrimary,
            fontSize = (if (compact) (if (longTitle) 29 else 35) else (if (longTitle) 34 else 41)).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = XtvTypography.displaySmall,
            lineHeight = (if (compact) (if (longTitle) 33 else 39) else (if (longTitle) 38 else 45)).sp
        )
        // This row appears only when the slide carries a sports event.
        frame.slide.sportsEvent?.let { event ->
            Text(
                text = homeEventTimeLabel(event.startTime),
                color = XtvTextSecondary,
                fontSize = 13.sp,
                maxLines = 1
            )
        }
        // Year, runtime, up to two readable genres and rating on one line.
        val metadata = listOfNotNull(
            homeYearMetadata(media.title, media.year),
            media.minutes.takeIf { it > 0 }?.let { "${it} min" },
            media.genres
                .filter { readableHomeMetadata(it).isNotBlank() }
                .take(2)
                .joinToString(" · ")
                .ifBlank { null },
            media.rating.toDoubleOrNull()?.takeIf { it > 0.0 }?.let {
                "★ ${String.format(Locale.ROOT, "%.1f", it)}"
            }
        ).joinToString(" · ")
        // Each piece is null when missing: minutes of zero or less, no readable genre, or a rating
        // that is not numeric or not above zero. A rating of "8" shows as "★ 8.0", and the row is
        // skipped when every piece is null.
        if (metadata.isNotBlank()) {
            Text(
                text = metadata,
                color = XtvTextSecondary,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Falls back to the tagline when the overview is blank.
        val description = readableHomeMetadata(media.overview.ifBlank { media.tagline })
        // The chosen text is cleaned by readableHomeMetadata, and compact mode shows a single
        // line.
        if (description.isNotBlank()) {
            Text(
                text = description,
                color = XtvTextSecondary,
                fontSize = if (compact) 12.sp else 14.sp,
                maxLines = if (compact) 1 else 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = if (compact) 17.sp else 20.sp
            )
        }
    }
}

/**
 * Returns the modifier built by xtvContextInput from the same arguments unchanged.
 */
@Composable
private fun homeInput(
    modifier: Modifier,
    onContextMenu: () -> Unit,
    onFocusChanged: (Boolean) -> Unit
): Modifier {
    return xtvContextInput(modifier, onContextMenu, onFocusChanged)
}
