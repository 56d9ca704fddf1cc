/*
 * Builds the movie UI pieces: a one-line metadata string, an artwork box, and a focusable poster
 * card. CinemaPoster wraps CinemaArtwork in a tv-material Card whose container colour and border
 * change on focus, and it places the title under the artwork.
 */
package com.dortanor.xtv.ui.movies

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.ui.theme.xtvFocusBackground
import com.dortanor.xtv.ui.theme.xtvPrimary
import com.dortanor.xtv.ui.theme.xtvSurface
import com.dortanor.xtv.ui.theme.xtvSurfaceVariant
import com.dortanor.xtv.ui.theme.xtvTextPrimary

/**
 * Year and minutes appear only when above zero, then at most the first two genres follow. Blank
 * genres are dropped after take(2), so they still use up a slot. For example, year 2020, minutes 0
 * and genres [Drama, Crime, Thriller] give "2020 · Drama · Crime". With nothing to show, the
 * result is an empty string.
 */
fun movieMetadata(movie: Title): String =
    buildList {
        if (movie.year > 0) add(movie.year.toString())
        if (movie.minutes > 0) add("${movie.minutes} min")
        addAll(movie.genres.take(2))
    }.filter { it.isNotBlank() }.joinToString(" · ")

@Composable
fun CinemaArtwork(
    title: String,
    poster: String,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier =
            modifier
                .clip(RoundedCornerShape(8.dp))
                .background(xtvSurfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        // The title is drawn first, so the AsyncImage that fills the box is layered above it.
        Text(
            text = title,
            color = xtvTextPrimary,
            fontSize = 12.sp,
            maxLines = 3,
            modifier = Modifier.padding(8.dp),
        )
        // When the poster URL is blank, no image is requested and only the title text shows on the
        // surface colour.
        if (poster.isNotBlank()) {
            AsyncImage(
                model = poster,
                contentDescription = title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

@Composable
fun CinemaPoster(
    movie: Title,
    onClick: () -> Unit,
) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors =
            CardDefaults.colors(
                containerColor = xtvSurface,
                focusedContainerColor = xtvFocusBackground,
            ),
        border =
            CardDefaults.border(
                focusedBorder =
                    Border(
                        border = BorderStroke(2.dp, xtvPrimary),
                        shape = RoundedCornerShape(8.dp),
                    ),
            ),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            CinemaArtwork(
                title = movie.title,
                poster = movie.poster,
                modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f),
            )
            // One ellipsised line keeps every card the same height when titles differ in length.
            Text(
                movie.title,
                color = xtvTextPrimary,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 5.dp, top = 5.dp, bottom = 2.dp),
            )
        }
    }
}
