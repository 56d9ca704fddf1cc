/*
 * Builds the TV browsing components: a tall poster card, a wide thumbnail card with an optional
 * progress bar, and a hero banner with play and details buttons. Both cards follow one pattern. A
 * remembered focus flag, updated by onFocusChanged, goes with isPlaying into
 * AdaptiveDepthEngine.resolveProfile, and the resulting profile supplies the z-order, focused
 * border and container colour; the Card's own focus scaling is turned off. Each card draws a
 * fallback gradient from XtvPosterGradients under an optional Coil image, then layers a badge row
 * on top and a darkened text block at the bottom. The hero moves focus to its play button on
 * request, through a caller-supplied or internal FocusRequester.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import com.dortanor.xtv.ui.home.HomeMotionEngine
import com.dortanor.xtv.ui.theme.AdaptiveDepthEngine
import com.dortanor.xtv.ui.theme.XtvBackground
import com.dortanor.xtv.ui.theme.XtvPlayingIndicator
import com.dortanor.xtv.ui.theme.XtvPrimary
import com.dortanor.xtv.ui.theme.XtvSurface
import com.dortanor.xtv.ui.theme.XtvSurfaceVariant
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvTextSecondary

/**
 * Eight three-stop palettes that serve as card backgrounds when there is no image, while one is
 * loading, or around a letterboxed one. Every palette ends on the same stop, so all gradients
 * finish on one shared colour. Callers never index this list directly; both cards reduce their
 * index with mod, so the list can grow or shrink without breaking them.
 */
val XtvPosterGradients = listOf(
    listOf(Color(0xFF1E3C72), Color(0xFF2A5298), Color(0xFF0F151C)),
    listOf(Color(0xFF654EA3), Color(0xFFEAAFC8), Color(0xFF0F151C)),
    listOf(Color(0xFF2C3E50), Color(0xFF3498DB), Color(0xFF0F151C)),
    listOf(Color(0xFF093028), Color(0xFF237A57), Color(0xFF0F151C)),
    listOf(Color(0xFF4B1248), Color(0xFFF0C27B), Color(0xFF0F151C)),
    listOf(Color(0xFF1F1C18), Color(0xFF8E0E00), Color(0xFF0F151C)),
    listOf(Color(0xFF141E30), Color(0xFF243B55), Color(0xFF0F151C)),
    listOf(Color(0xFF3E5151), Color(0xFFDECBA4), Color(0xFF0F151C))
)

/**
 * Tall poster tile whose width and height default to 165 by 245 dp. Callers get a callback when it
 * gains focus, and below 140 dp of width it switches to a compact text layout.
 */
@Composable
fun XtvPosterCard(
    title: String,
    metadata: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    posterUrl: String? = null,
    badge: String? = null,
    isPlaying: Boolean = false,
    gradientIndex: Int = 0,
    onFocused: (() -> Unit)? = null,
    width: Dp = 165.dp,
    height: Dp = 245.dp
) {
    // Drives the depth profile; each change recomposes the card with a new border, colour and
    // z-order.
    var focused by remember { mutableStateOf(false) }
    // Recomputed on every recomposition, so focus and the playing state always show in the border,
    // container colour and zIndex without extra state.
    val profile = AdaptiveDepthEngine.resolveProfile(focused = focused, playing = isPlaying)
    // Kotlin's mod never returns a negative value for a positive divisor, so any index is valid:
    // with 8 palettes, 11 picks 3 and -1 picks 7.
    val grad = XtvPosterGradients[gradientIndex.mod(XtvPosterGradients.size)]
    val density = LocalDensity.current
    // Converts the card size to pixels so Coil decodes the image at display size. At density 2.0,
    // the default 165 by 245 dp becomes 330 by 490 px. Both values are also remember keys for the
    // request.
    val imageWidth = with(density) { width.roundToPx() }
    val imageHeight = with(density) { height.roundToPx() }
    // Below this width, the bottom block uses 8 dp side padding and the smaller labelLarge title
    // style.
    val isNarrow = width < 140.dp

    // The fixed size comes after the caller's modifier, so a size the caller already set there
    // takes precedence over width and height.
    val cardModifier = modifier
        .width(width)
        .height(height)
        .zIndex(profile.zIndex)
        .onFocusChanged { ds -> 
            focused = ds.isFocused
            // Fires only when focus is gained, never when it is lost, so callers can use it to
            // track the current item.
            if (ds.isFocused) onFocused?.invoke()
        }
        .semantics(mergeDescendants = false) {
            // Gives screen readers one description built from the two texts, for example "Title,
            // 2024 · 2h" for title "Title" and metadata "2024 · 2h".
            contentDescription = "$title, $metadata"
        }

    // Both container colours come from the profile, which already reflects focus. Together with
    // focusedScale 1f, this stops the Card's built-in focus styling from competing with the
    // profile.
    Card(
        onClick = onClick,
        modifier = cardModifier,
        border = CardDefaults.border(
            focusedBorder = profile.border
        ),
        colors = CardDefaults.colors(
            containerColor = profile.containerColor,
            focusedContainerColor = profile.containerColor
        ),
        scale = CardDefaults.scale(
            focusedScale = 1f
        )
    ) {
        // The gradient is painted first so it stays visible under a missing, loading or
        // letterboxed image.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(grad))
        ) {
            // Null, empty or whitespace-only URLs skip the image entirely, leaving just the
            // gradient.
            if (!posterUrl.isNullOrBlank()) {
                val context = LocalContext.current
                // When this returns true, the crossfade below is turned off so the image appears
                // without animation.
                val reducedMotion = HomeMotionEngine.reducedMotion()
                // Keyed on everything the request uses, so a new URL, a resize or a density
                // change, or a change in the motion setting rebuilds it. Otherwise the same
                // request object is reused across recompositions.
                val request = remember(context, posterUrl, imageWidth, imageHeight, reducedMotion) {
                    ImageRequest.Builder(context)
                        .data(posterUrl)
                        .size(imageWidth, imageHeight)
                        .crossfade(!reducedMotion)
                        .build()
                }
                // Fit keeps the whole poster visible and may leave gradient bands at the edges.
                // The card's semantics text already describes it, so the image gets no description
                // of its own.
                AsyncImage(
                    model = request,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }

            // Badges top row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The badge box and the playing pill share a SpaceBetween row. With both present,
                // the badge sits left and the pill right; a single child sits at the start.
                if (badge != null) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color.Black.copy(alpha = 0.65f))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        // Badge text is drawn at labelSmall size on a 65% black backing so it
                        // stays readable over any poster.
                        Text(
                            text = badge,
                            color = XtvPrimary,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                // Shown from the caller's flag alone, independently of the profile, which also
                // receives isPlaying.
                if (isPlaying) {
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(XtvPlayingIndicator.copy(alpha = 0.25f))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // 6 dp solid dot in the indicator colour, beside a label in the same
                        // colour on a 25% tint of it.
                        Box(
                            modifier = Modifier
                                .size(6.dp)
                                .clip(CircleShape)
                                .background(XtvPlayingIndicator)
                        )
                        // Fixed 4 dp gap between the dot and its label.
                        Spacer(modifier = Modifier.width(4.dp))
                        // Fixed label string, shown only while isPlaying is true.
                        Text(
                            text = "EN VIVO",
                            color = XtvPlayingIndicator,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }

            // Meta rows at bottom with gradient overlay
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.Transparent,
                                Color.Black.copy(alpha = 0.7f),
                                Color.Black.copy(alpha = 0.95f)
                            )
                        )
                    )
                    .padding(horizontal = if (isNarrow) 8.dp else 12.dp, vertical = 8.dp)
            ) {
                // Up to two lines before ellipsis, so long titles wrap instead of being cut at
                // once. In compact cards the smaller labelLarge style is used.
                Text(
                    text = title,
                    color = XtvTextPrimary,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = if (isNarrow) {
                        // Compact style for cards narrower than 140 dp.
                        MaterialTheme.typography.labelLarge
                    } else {
                        // Regular style for cards 140 dp wide or more.
                        MaterialTheme.typography.titleMedium
                    }
                )
                // 4 dp gap between the title and the metadata line.
                Spacer(modifier = Modifier.height(4.dp))
                // Metadata is held to a single ellipsized line, so the bottom block grows by at
                // most one title line.
                Text(
                    text = metadata,
                    color = XtvTextSecondary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

/**
 * Landscape card, 260 by 148 dp by default, with an optional watch-progress bar. Unlike the poster
 * card, it has no focus callback and keeps one layout at every width.
 */
@Composable
fun XtvWideCard(
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    thumbnailUrl: String? = null,
    progress: Float? = null, // fraction from 0.0 to 1.0
    badge: String? = null,
    isPlaying: Boolean = false,
    gradientIndex: Int = 0,
    width: Dp = 260.dp,
    height: Dp = 148.dp
) {
    // Same focus-to-profile mechanism as the poster card: the flag feeds resolveProfile on each
    // recomposition.
    var focused by remember { mutableStateOf(false) }
    // Supplies the zIndex, focused border and container colour used below.
    val profile = AdaptiveDepthEngine.resolveProfile(focused = focused, playing = isPlaying)
    // Shifted by 3 so a wide card and a poster card with the same index get different palettes:
    // index 0 picks palette 3, and index 6 picks 1. Because mod always lands in range, even an
    // index whose addition wraps past Int.MAX_VALUE still selects a palette.
    val grad = XtvPosterGradients[(gradientIndex + 3).mod(XtvPosterGradients.size)]

    val cardModifier = modifier
        .width(width)
        .height(height)
        .zIndex(profile.zIndex)
        .onFocusChanged { ds -> focused = ds.isFocused }
        .semantics(mergeDescendants = false) {
            // Single spoken description from title and subtitle, such as "Title, Episode 2".
            contentDescription = "$title, $subtitle"
        }

    // As with the poster card, the profile alone decides the focused look and the Card does not
    // rescale.
    Card(
        onClick = onClick,
        modifier = cardModifier,
        border = CardDefaults.border(
            focusedBorder = profile.border
        ),
        colors = CardDefaults.colors(
            containerColor = profile.containerColor,
            focusedContainerColor = profile.containerColor
        ),
        scale = CardDefaults.scale(
            focusedScale = 1f
        )
    ) {
        // A horizontal gradient here, against the poster card's vertical one, is drawn under the
        // thumbnail.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.horizontalGradient(grad))
        ) {
            // Blank or missing thumbnails leave just the gradient.
            if (!thumbnailUrl.isNullOrBlank()) {
                // The context is one of the keys for the remembered request below.
                val context = LocalContext.current
                // When true, the crossfade in the request below is turned off.
                val reducedMotion = HomeMotionEngine.reducedMotion()
                // No decode size is set, unlike the poster request, so the keys are only context,
                // URL and the motion setting.
                val request = remember(context, thumbnailUrl, reducedMotion) {
                    // Builds a Coil request for the thumbnail, with the crossfade tied to the
                    // motion setting.
                    ImageRequest.Builder(context)
                        .data(thumbnailUrl)
                        .crossfade(!reducedMotion)
                        .build()
                }
                // Crop fills the whole card and trims the overflow, so no gradient shows once the
                // image loads. The title doubles as the image description.
                AsyncImage(
                    model = request,
                    contentDescription = title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }

            // Badges top row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Same badge-left, indicator-right layout as the poster card.
                if (badge != null) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color.Black.copy(alpha = 0.65f))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        // Badge text in labelSmall on a 65% black backing.
                        Text(
                            text = badge,
                            color = XtvPrimary,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                // Playing pill, shown only while the caller's flag is true.
                if (isPlaying) {
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(XtvPlayingIndicator.copy(alpha = 0.25f))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // Indicator dot, 6 dp across.
                        Box(
                            modifier = Modifier
                                .size(6.dp)
                                .clip(CircleShape)
                                .background(XtvPlayingIndicator)
                        )
                        // 4 dp gap between the dot and the label.
                        Spacer(modifier = Modifier.width(4.dp))
                        // Fixed label string for the playing state.
                        Text(
                            text = "EN REPRODUCCIÓN",
                            color = XtvPlayingIndicator,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }

            // Meta rows at bottom with progress
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.Transparent,
                                Color.Black.copy(alpha = 0.88f)
                            )
                        )
                    )
                    .padding(horizontal = 12.dp, vertical = 10.dp)
            ) {
                // Unlike the poster card, the title is held to one line, since the wide card has
                // less height for text.
                Text(
                    text = title,
                    color = XtvTextPrimary,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium
                )
                // 3 dp gap between the title and the subtitle.
                Spacer(modifier = Modifier.height(3.dp))
                // Subtitle is capped at one ellipsized line.
                Text(
                    text = subtitle,
                    color = XtvTextSecondary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall
                )

                // A null progress removes both the bar and its spacer, so cards without progress
                // keep a shorter bottom block.
                if (progress != null) {
                    // 6 dp gap above the progress bar.
                    Spacer(modifier = Modifier.height(6.dp))
                    // Track at 25% of the primary text colour; the filled part is drawn over it.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(3.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(XtvTextPrimary.copy(alpha = 0.25f))
                    ) {
                        // Out-of-range values are clamped: 1.4 fills the whole track, -0.2 shows
                        // an empty track, and 0.35 fills 35% of the width.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(progress.coerceIn(0f, 1f))
                                .fillMaxHeight()
                                .background(XtvPrimary)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Full-width, 350 dp banner with a badge, texts and two actions. It can take focus onto its play
 * button when focusPrimaryAction is true.
 */
@Composable
fun XtvHero(
    requester: FocusRequester? = null,
    badge: String,
    title: String,
    metadata: String,
    description: String,
    onPlay: () -> Unit,
    onDetails: () -> Unit,
    modifier: Modifier = Modifier,
    thumbnailUrl: String? = null,
    focusPrimaryAction: Boolean = false
) {
    // Used only when the caller passes no requester, so the play button always has a requester
    // attached for the effect below to target.
    val fallbackPlayFocusRequester = remember { FocusRequester() }

    // Runs after composition, once the play button's requester is attached. It runs again when the
    // flag or the requester changes, so switching focusPrimaryAction to true later still moves
    // focus. A false flag does nothing.
    LaunchedEffect(focusPrimaryAction, requester, fallbackPlayFocusRequester) {
        if (focusPrimaryAction) {
            (requester ?: fallbackPlayFocusRequester).requestFocus()
        }
    }

    // The padding comes last, so the image, the circle and the text column all sit inside the 40
    // by 28 dp inset, within the rounded, clipped area.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(350.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(
                Brush.horizontalGradient(
                    listOf(
                        XtvBackground,
                        XtvSurface,
                        XtvSurfaceVariant,
                        XtvSurface
                    )
                )
            )
            .padding(horizontal = 40.dp, vertical = 28.dp)
    ) {
        // Nothing is drawn for a null or blank URL; the gradient background carries the banner.
        if (!thumbnailUrl.isNullOrBlank()) {
            // The context is a key for the remembered request below.
            val context = LocalContext.current
            // When true, the image appears without a crossfade.
            val reducedMotion = HomeMotionEngine.reducedMotion()
            // Rebuilt only when the context, the URL or the motion setting changes.
            val request = remember(context, thumbnailUrl, reducedMotion) {
                // Builds a Coil request for the backdrop, with no fixed decode size and the
                // crossfade tied to the motion setting.
                ImageRequest.Builder(context)
                    .data(thumbnailUrl)
                    .crossfade(!reducedMotion)
                    .build()
            }
            // Drawn at 35% opacity so the text column above stays readable. Fit keeps the whole
            // image inside the padded area.
            AsyncImage(
                model = request,
                contentDescription = title,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = 0.35f },
                contentScale = ContentScale.Fit
            )
        }

        // Decorative soft circle right side
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 40.dp)
                .size(260.dp)
                .clip(CircleShape)
                .background(
                    Brush.radialGradient(
                        listOf(XtvPrimary.copy(alpha = 0.22f), Color.Transparent)
                    )
                )
        )

        // Limited to 68% of the width so the text stays clear of the decorative circle on the
        // right.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(0.68f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            // Pill with a 15% primary tint behind the badge text.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(XtvPrimary.copy(alpha = 0.15f))
                    .padding(horizontal = 10.dp, vertical = 4.dp)
            ) {
                // Uppercased here, so callers can pass the badge in any case.
                Text(
                    text = badge.uppercase(),
                    color = XtvPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium
                )
            }

            // 12 dp gap between the badge and the title.
            Spacer(modifier = Modifier.height(12.dp))

            // One line with ellipsis at headlineLarge size.
            Text(
                text = title,
                color = XtvTextPrimary,
                fontWeight = FontWeight.ExtraBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.headlineLarge
            )

            // 8 dp gap below the title.
            Spacer(modifier = Modifier.height(8.dp))

            // Has no maxLines, so long metadata wraps onto more lines and pushes the description
            // and buttons down.
            Text(
                text = metadata,
                color = XtvTextSecondary,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.titleSmall
            )

            // 10 dp gap below the metadata.
            Spacer(modifier = Modifier.height(10.dp))

            // The description is capped at two ellipsized lines.
            Text(
                text = description,
                color = XtvTextSecondary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodyMedium
            )

            // 22 dp gap between the texts and the buttons.
            Spacer(modifier = Modifier.height(22.dp))

            // Two actions 14 dp apart, aligned to the top of the row.
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                var playFocused by remember { mutableStateOf(false) }
                // Carries the same requester the effect uses, so a focus request lands on this
                // primary button.
                XtvButton(
                    onClick = onPlay,
                    style = XtvActionStyle.Primary,
                    modifier = Modifier
                        .focusRequester(requester ?: fallbackPlayFocusRequester)
                        .onFocusChanged { playFocused = it.isFocused }
                ) {
                    // Fixed label string for the play action.
                    Text(text = "Reproducir")
                }
                // Uses the default XtvButton style, which sets it apart from the primary play
                // button.
                XtvButton(
                    onClick = onDetails
                ) {
                    // Fixed label string for the details action.
                    Text(text = "Detalles")
                }
            }
        }
    }
}
