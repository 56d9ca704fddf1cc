/*
 * Provides the shared screen states: a skeleton loading placeholder picked by XtvSkeletonKind, a
 * centered error card with a retry button, an empty-state message with an optional action, and a
 * title detail view. XtvDetailView sends series titles to the private XtvSeriesInfoFallback layout
 * and all other titles to XtvCinematicDetail. The cinematic view is hidden while the playback
 * coordinator reports fullscreen mode. The fallback layout sets the ambient artwork and moves
 * focus to its play button one frame after composition. In that layout, back presses and the Atrás
 * button both call onBack. Apart from focus and scroll, these composables keep no state of their
 * own.
 */
package com.dortanor.xtv.ui.components

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.dortanor.xtv.data.Title
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlaybackMode
import com.dortanor.xtv.ui.home.HomeMotionEngine
import com.dortanor.xtv.ui.theme.LocalXtvAmbient
import com.dortanor.xtv.ui.theme.XtvLiveRed
import com.dortanor.xtv.ui.theme.XtvPrimary
import com.dortanor.xtv.ui.theme.XtvSurface
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvTextSecondary
import com.dortanor.xtv.ui.theme.preferredAmbientArtwork

/**
 * Shared loading placeholder.
 */
@Composable
fun XtvLoadingState(
    label: String = "Cargando contenido...",
    modifier: Modifier = Modifier,
    kind: XtvSkeletonKind = XtvSkeletonKind.Posters
) {
    // The skeleton comes first and the caption below it, 14dp apart. The caller's modifier applies
    // to this column, while the poster row gets a bare Modifier along with 132dp, 8 and the label.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        when (kind) {
            XtvSkeletonKind.Posters -> XtvPosterSkeletonRow(Modifier, 132.dp, 8, label)
            XtvSkeletonKind.Landscape -> XtvLandscapeSkeletonRow()
            XtvSkeletonKind.Rows -> XtvRowSkeletonList()
        }
        // Trailing periods and ellipsis characters are stripped for the caption, so the default
        // "Cargando contenido..." is shown as "Cargando contenido". A label made only of dots
        // becomes an empty caption.
        XtvSkeletonCaption(label.trimEnd('.', '\u2026'))
    }
}

/**
 * Fills the available space and centers a fixed 480dp rounded card on XtvSurface. The card holds
 * an accent bar, the title, the message and a primary Reintentar button. That button only invokes
 * onRetry, so any reloading is left to the caller.
 */
@Composable
fun XtvErrorState(
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    title: String = "No pudimos cargar esto"
) {
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .width(480.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(XtvSurface)
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A decorative 40x4dp bar in the live red at 85% alpha, drawn above the title.
            Box(
                modifier = Modifier
                    .width(40.dp)
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(XtvLiveRed.copy(alpha = 0.85f))
            )
            Spacer(Modifier.height(16.dp))
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = XtvTextPrimary
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = message,
                style = MaterialTheme.typography.bodyMedium,
                color = XtvTextSecondary,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(24.dp))
            XtvButton(onClick = onRetry, style = XtvActionStyle.Primary) {
                Text("Reintentar")
            }
        }
    }
}

/**
 * Shows a centered title and message with two optional extras. The icon text is drawn at 48sp only
 * when it is non-blank, so the default empty string shows no icon and no extra spacer.
 */
@Composable
fun XtvEmptyState(
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    icon: String = "",
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null
) {
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (icon.isNotBlank()) {
                Text(text = icon, fontSize = 48.sp)
                Spacer(Modifier.height(16.dp))
            }
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = XtvTextPrimary
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = message,
                style = MaterialTheme.typography.bodyMedium,
                color = XtvTextSecondary,
                textAlign = TextAlign.Center
            )
            // Both must be non-null. With only one of them, neither the button nor its 20dp spacer
            // is added.
            if (actionLabel != null && onAction != null) {
                Spacer(Modifier.height(20.dp))
                XtvButton(onClick = onAction) {
                    Text(actionLabel)
                }
            }
        }
    }
}

/**
 * General content detail. Series use [XtvSeriesInfoFallback]; other titles use
 * [XtvCinematicDetail] unless playback is fullscreen.
 */
@Composable
fun XtvDetailView(
    title: Title,
    onPlay: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onToggleFavorite: (() -> Unit)? = null,
    isFavorite: Boolean = false
) {
    // Series return here before the playback state is read, so their layout stays composed even
    // while playback is fullscreen.
    if (title.kind == "series") {
        XtvSeriesInfoFallback(
            title = title,
            onPlay = onPlay,
            onBack = onBack,
            modifier = modifier,
            onToggleFavorite = onToggleFavorite,
            isFavorite = isFavorite
        )
        return
    }
    val context = LocalContext.current
    // remember keeps the instance returned by getInstance across recompositions, so it is not
    // fetched again on every pass.
    val coordinator = remember { PlaybackCoordinator.getInstance(context) }
    // Collecting the state recomposes this view whenever the playback state changes, which is what
    // brings the detail back once the mode leaves FULLSCREEN.
    val inlinePlayback by coordinator.playbackState.collectAsState()
    // While playback is fullscreen, nothing is emitted here and the whole area is left to the
    // player.
    if (inlinePlayback.mode == PlaybackMode.FULLSCREEN) return

    // The reduced-motion flag is read from HomeMotionEngine during composition and passed down.
    // The modifier argument of XtvDetailView is not passed along on this path.
    XtvCinematicDetail(
        media = title,
        onPlay = onPlay,
        onClose = onBack,
        onToggleFavorite = onToggleFavorite,
        isFavorite = isFavorite,
        reduced = HomeMotionEngine.reducedMotion()
    )
}

/**
 * Lays out two parts in a Box. The hero artwork covers the right 56% of the width, starting at
 * 44%. A scrollable text column covers the left 62%, so the two overlap from 44% to 62%, and the
 * column is drawn on top because it comes later in the Box.
 */
@Composable
private fun XtvSeriesInfoFallback(
    title: Title,
    onPlay: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onToggleFavorite: (() -> Unit)? = null,
    isFavorite: Boolean = false
) {
    // System back presses go to onBack while this layout is composed, the same callback the Atrás
    // button uses.
    BackHandler(onBack = onBack)
    val playFocus = remember { FocusRequester() }
    // Keyed by title.id, so focus returns to Reproducir each time a different title is shown.
    // Waiting one frame lets the button that carries playFocus be attached first, because
    // requestFocus on an unattached FocusRequester throws in Compose.
    LaunchedEffect(title.id) {
        // Wait one frame before requesting focus.
        withFrameNanos { }
        playFocus.requestFocus()
    }
    val ambient = LocalXtvAmbient.current
    // Re-runs whenever the id or either artwork URL changes. Each time, it hands the ambient layer
    // whatever preferredAmbientArtwork returns for the backdrop and poster.
    LaunchedEffect(title.id, title.poster, title.backdrop) {
        ambient.showArtwork(preferredAmbientArtwork(title.backdrop, title.poster))
    }

    Box(modifier = modifier.fillMaxSize()) {
        // Uses the backdrop, or the poster when the backdrop is blank. If both are blank, the URL
        // is an empty string.
        XtvHeroArtwork(
            backdropUrl = title.backdrop.ifBlank { title.poster },
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(0.56f)
                .align(Alignment.CenterEnd)
        )

        // Vertical scrolling keeps the buttons reachable when a long title, tagline and cast push
        // the content past the screen height.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(0.62f)
                .verticalScroll(rememberScrollState())
                .padding(start = 56.dp, top = 48.dp, bottom = 48.dp),
            verticalArrangement = Arrangement.Center
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(XtvPrimary.copy(alpha = 0.18f)).padding(horizontal = 10.dp, vertical = 4.dp)) {
                    Text(if (title.kind == "series") "SERIE" else "PELÍCULA", style = MaterialTheme.typography.labelSmall, color = XtvPrimary, fontWeight = FontWeight.Bold)
                }
                // The second chip shows the first genre, or "TMDB" when there are no genres but
                // metadataSource equals TMDB in any letter case. For example, genres [Drama] gives
                // "Drama", and genres [] with source "tmdb" gives "TMDB". If neither condition
                // holds, no chip is shown.
                if (title.genres.isNotEmpty() || title.metadataSource.equals("TMDB", ignoreCase = true)) {
                    Box(modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(XtvTextPrimary.copy(alpha = 0.12f)).padding(horizontal = 8.dp, vertical = 4.dp)) {
                        Text(title.genres.firstOrNull() ?: "TMDB", style = MaterialTheme.typography.labelSmall, color = XtvTextPrimary, fontWeight = FontWeight.Bold)
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            Text(
                text = title.title,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.ExtraBold,
                color = XtvTextPrimary,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(10.dp))
            // A null or non-positive year or minutes and a blank rating are dropped before
            // joining. For example, year 2019, minutes 0 and rating "7.5" yield "2019  ·  ★ 7.5".
            // If all three are dropped, the line is an empty string.
            val meta = listOfNotNull(
                title.year?.takeIf { it > 0 }?.toString(),
                title.minutes?.takeIf { it > 0 }?.let { "$it min" },
                title.rating.ifBlank { null }?.let { "★ $it" }
            ).joinToString("  ·  ")
            Text(meta, style = MaterialTheme.typography.titleMedium, color = XtvPrimary, fontWeight = FontWeight.SemiBold)
            if (title.tagline.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(title.tagline, style = MaterialTheme.typography.titleSmall, color = XtvTextSecondary)
            }
            Spacer(Modifier.height(16.dp))
            // The overview is cut off after four lines with the default overflow, so no ellipsis
            // marks the cut.
            Text(title.overview, style = MaterialTheme.typography.bodyLarge, color = XtvTextPrimary, maxLines = 4, lineHeight = 24.sp)
            if (title.director.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = if (title.kind == "series") "Creador/Director: ${title.director}" else "Director: ${title.director}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = XtvTextSecondary,
                    maxLines = 1
                )
            }
            if (title.cast.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "Reparto: ${title.cast}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = XtvTextSecondary,
                    maxLines = 2
                )
            }
            Spacer(Modifier.height(20.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // This is the button playFocus targets, so it must keep the focusRequester
                // modifier for the initial focus effect above to work.
                XtvButton(onClick = onPlay, style = XtvActionStyle.Primary, modifier = Modifier.focusRequester(playFocus)) {
                    Text("▶  Reproducir")
                }
                if (onToggleFavorite != null) {
                    // selected mirrors isFavorite, and the label switches between "★ En Mi Lista"
                    // and "+ Mi Lista". The change itself depends on onToggleFavorite and on the
                    // caller passing a new isFavorite.
                    XtvButton(onClick = onToggleFavorite, selected = isFavorite) {
                        Text(if (isFavorite) "★ En Mi Lista" else "+ Mi Lista")
                    }
                }
                XtvButton(onClick = onBack) { Text("Atrás") }
            }
        }
    }
}
