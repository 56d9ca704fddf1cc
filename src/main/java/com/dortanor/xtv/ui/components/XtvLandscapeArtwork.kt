/*
 * Draws a wide artwork tile for a Title by loading its backdrop, or its poster, through Coil. The
 * tile shows the cropped image only after loading succeeds. Until then, or if loading fails, the
 * gradient background shows the title's first character instead.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.compose.AsyncImagePainter
import coil3.compose.rememberAsyncImagePainter
import coil3.request.ImageRequest
import coil3.size.Size
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.ui.theme.XtvSurface
import com.dortanor.xtv.ui.theme.XtvSurfaceVariant
import com.dortanor.xtv.ui.theme.XtvTextSecondary

@Composable
fun XtvLandscapeArtwork(media: Title, modifier: Modifier = Modifier) {
    // A null or blank backdrop falls back to the poster, which may itself be null or blank.
    val imageUrl = media.backdrop.takeUnless { it.isNullOrBlank() } ?: media.poster
    // A blank URL becomes null data, so a blank poster is treated the same as a missing one. The
    // painter is drawn only after success, so the request carries its own size instead of
    // waiting for a first draw.
    val painter = rememberAsyncImagePainter(
        model = ImageRequest.Builder(LocalContext.current)
            .data(imageUrl.takeUnless { it.isNullOrBlank() }).size(Size.ORIGINAL).build(),
    )
    val painterState by painter.state.collectAsState()
    // Only a Success state that carries an image counts. Empty, Loading and Error states all keep
    // the placeholder letter showing.
    val hasImage = (painterState as? AsyncImagePainter.State.Success)?.result?.image != null

    Box(
        modifier = modifier.background(
            Brush.horizontalGradient(listOf(XtvSurfaceVariant, XtvSurface)),
        ),
    ) {
        if (hasImage) {
            Image(
                painter = painter,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // take(1) does not throw on an empty title; the tile is then just the bare gradient.
            Text(
                text = media.title.take(1),
                color = XtvTextSecondary,
                fontSize = 24.sp,
                modifier = Modifier.align(Alignment.Center),
            )
        }
    }
}
