/*
 * Draws a rounded catalog hero card for a TV screen, tinted from its artwork, with the title,
 * details and a row of action buttons over it. The card fill is a blend of the theme background
 * and an animated colour taken from the artwork. Layers are stacked in the box in draw order:
 * artwork at the right, a horizontal gradient scrim, then the text column. The column's width
 * depends on the measured width of the card. When asked, the card gives initial focus to the
 * leading button, or else to the primary button, one frame after composition.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dortanor.xtv.ui.home.HomeMotionEngine
import com.dortanor.xtv.ui.theme.preferredAmbientArtwork
import com.dortanor.xtv.ui.theme.rememberXtvArtworkColor
import com.dortanor.xtv.ui.theme.xtvBackground
import com.dortanor.xtv.ui.theme.xtvIsDark
import com.dortanor.xtv.ui.theme.xtvPrimary
import com.dortanor.xtv.ui.theme.xtvTextPrimary
import com.dortanor.xtv.ui.theme.xtvTextSecondary
import com.dortanor.xtv.ui.theme.xtvTypography

@Composable
fun XtvCatalogHero(
    eyebrow: String,
    title: String,
    overview: String?,
    metadata: String,
    backdropUrl: String?,
    posterUrl: String?,
    primaryLabel: String,
    onPrimary: () -> Unit,
    modifier: Modifier = Modifier,
    requestInitialFocus: Boolean = false,
    secondaryLabel: String? = null,
    onSecondary: (() -> Unit)? = null,
    credits: String? = null,
    leadingLabel: String? = null,
    onLeading: (() -> Unit)? = null
) {
    // Both requesters are remembered so they outlive recomposition; the button row attaches them
    // with the focusRequester modifier.
    val primaryFocus = remember { FocusRequester() }
    val leadingFocus = remember { FocusRequester() }
    // Keyed on requestInitialFocus and title, so showing a new title restarts the effect and
    // requests focus again; when the flag is false the effect does nothing.
    LaunchedEffect(requestInitialFocus, title) {
        if (requestInitialFocus) {
            // Wait one frame so the buttons are attached before requesting focus
            withFrameNanos { }
            // The leading requester is chosen when leadingLabel and onLeading are both non-null,
            // since that button is then composed first in the row; otherwise focus goes to the
            // always-present primary button.
            if (leadingLabel != null && onLeading != null) leadingFocus.requestFocus() else primaryFocus.requestFocus()
        }
    }
    // The delegated state yields a colour for whichever artwork URL preferredAmbientArtwork
    // selects.
    val ambientColor by rememberXtvArtworkColor(
        preferredAmbientArtwork(backdropUrl, posterUrl)
    )
    val reducedMotion = HomeMotionEngine.reducedMotion()
    // A zero duration makes colour changes instant when reduced motion is on; otherwise a new
    // artwork tint fades in over 320 ms.
    val ambientAnimation = tween<Color>(durationMillis = if (reducedMotion) 0 else 320)
    val animatedAmbientColor by animateColorAsState(
        targetValue = ambientColor,
        animationSpec = ambientAnimation,
        label = "HeroArtworkTint"
    )
    // The card is only partly tinted: in dark theme the fill lies 32% of the way from background
    // to artwork colour, in light theme only 9%.
    val heroFill = lerp(
        start = xtvBackground,
        stop = animatedAmbientColor,
        fraction = if (xtvIsDark) 0.32f else 0.09f
    )
    // BoxWithConstraints exposes maxWidth for the content-width choice below; the clip also rounds
    // the corners of the artwork and scrim drawn inside.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 184.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(heroFill)
    ) {
        // A null or blank backdrop falls back to the poster, which may itself be null.
        val artworkUrl = backdropUrl?.takeIf { it.isNotBlank() } ?: posterUrl
        Box(
            modifier = Modifier.matchParentSize()
        ) {
            // The artwork is pinned to the right at full card height with a 16:9 width; at the 184
            // dp minimum height it is about 327 dp wide.
            XtvHeroArtwork(
                backdropUrl = artworkUrl,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .aspectRatio(ratio = 16f / 9f)
                    .semantics { contentDescription = "Arte de $title" }
            )
        }
        // Drawn after the artwork so it lies on top; the four colours are spread evenly across the
        // width, going from solid fill at the left edge to 94% at one third, 45% at two thirds and
        // fully transparent at the right, keeping the text legible while the artwork shows
        // through.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.horizontalGradient(
                        colors = listOf(
                            heroFill,
                            heroFill.copy(alpha = 0.94f),
                            heroFill.copy(alpha = 0.45f),
                            Color.Transparent
                        )
                    )
                )
        )

        // Wider cards give text a smaller share: 1000 dp wide gives 630 dp, 700 dp gives 504 dp,
        // and 500 dp gives 460 dp, before the 24 dp side padding.
        val contentWidthFraction = when {
            maxWidth >= 900.dp -> 0.63f
            maxWidth >= 650.dp -> 0.72f
            else -> 0.92f
        }
        // Composed last, so the text and buttons sit above the scrim and artwork.
        Column(
            modifier = Modifier
                .fillMaxWidth(contentWidthFraction)
                .padding(horizontal = 24.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = eyebrow, color = xtvPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(5.dp))
            Text(
                text = title,
                color = xtvTextPrimary,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 29.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = xtvTypography.headlineMedium
            )
            // Each optional line brings its own spacer, so a missing field leaves no extra gap.
            if (metadata.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = metadata,
                    color = xtvTextSecondary,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            if (!overview.isNullOrBlank()) {
                Spacer(Modifier.height(5.dp))
                Text(
                    text = overview,
                    color = xtvTextSecondary,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
            if (!credits.isNullOrBlank()) {
                Spacer(Modifier.height(5.dp))
                Text(
                    text = credits,
                    color = xtvTextSecondary,
                    fontSize = 11.sp,
                    lineHeight = 15.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            Spacer(Modifier.height(10.dp))
            // Horizontal scrolling keeps every button reachable when long labels overflow the
            // column width.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Shown only when both a label and a callback are given; it takes the Primary
                // style, while the button passed as primary uses Secondary.
                if (leadingLabel != null && onLeading != null) {
                    XtvButton(
                        onClick = onLeading,
                        modifier = Modifier.focusRequester(leadingFocus),
                        style = XtvActionStyle.Primary,
                        size = XtvActionSize.Standard
                    ) {
                        Text(
                            text = leadingLabel,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
                // Always composed, so primaryFocus always has a target for the initial-focus
                // request.
                XtvButton(
                    onClick = onPrimary,
                    modifier = Modifier.focusRequester(primaryFocus),
                    style = XtvActionStyle.Secondary,
                    size = XtvActionSize.Standard
                ) {
                    Text(
                        text = primaryLabel,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                // This button has no focus requester, so it is only reached by moving focus along
                // the row.
                if (secondaryLabel != null && onSecondary != null) {
                    XtvButton(
                        onClick = onSecondary,
                        style = XtvActionStyle.Secondary,
                        size = XtvActionSize.Standard
                    ) {
                        Text(
                            text = secondaryLabel,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}
