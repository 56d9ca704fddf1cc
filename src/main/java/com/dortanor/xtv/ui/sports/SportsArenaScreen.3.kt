/*
 * Draws the sports hero banner for an optional event and an optional featured channel. An event
 * takes priority: it picks the backdrop, texts, right-hand badges and button labels, and the
 * channel is only used when the event is null. With neither, fixed placeholder texts and a drawn
 * ring motif fill the banner. Both callbacks are passed in unchanged, and the focus requester is
 * attached to the primary button.
 */
package com.dortanor.xtv.ui.sports

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import com.dortanor.xtv.data.network.SportsEventDto
import com.dortanor.xtv.data.network.SportsHomeChannelDto
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.theme.XtvBackground
import com.dortanor.xtv.ui.theme.XtvSurfaceVariant
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvTextSecondary

// The ArenaHero banner: its backdrop, title and subtitle texts,
// and its two action buttons.
@Composable
private fun ArenaHero(
    event: SportsEventDto?,
    homeChannel: SportsHomeChannelDto?,
    heroHeight: Dp,
    focusRequester: FocusRequester,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit
) {
    val title = event?.title ?: "El deporte,\na tu alcance."
    val subtitle = event?.competition ?: "Explora tus canales y elige cómo vivir el deporte."
    // Branch order matters: the LIVE and STARTED checks must come before the generic event case.
    // The channel is only looked at when the event is null. For example, an event whose state is
    // "SCHEDULED" falls to the agenda label. States are matched as exact strings.
    val eyebrow = when {
        event?.state == "LIVE" -> "EVENTO EN DIRECTO"
        event?.state == "STARTED" -> "ENCUENTRO INICIADO"
        event != null -> "AGENDA DEPORTIVA 72 H"
        homeChannel != null -> "CANALES DEPORTIVOS"
        else -> "XTV SPORTS"
    }
    // The clip comes before background and border, so the gradient and any child content get the
    // same 15 dp rounded corners. Children are painted over the gradient in order.
    Box(Modifier.fillMaxWidth().height(heroHeight).clip(RoundedCornerShape(15.dp)).background(Brush.horizontalGradient(listOf(XtvBackground, XtvSurfaceVariant, XtvBackground))).border(1.dp, borderColor, RoundedCornerShape(15.dp))) {
        if (event != null) SportsContextBackdrop(event, Modifier.matchParentSize())
        else {
            Box(Modifier.matchParentSize().background(Brush.horizontalGradient(listOf(Color(0xFF071A25), Color(0xFF0C3040), Color(0xFF123D47)))))
            // Draws two concentric rings centred at 84% width and 48% height, plus a vertical line
            // at 65% width. With a 200 px tall banner the radii are 144 px and 96 px. The outer
            // ring spills past the edges and is cut off by the parent clip.
            Canvas(Modifier.matchParentSize()) {
                val c = Color(0xFF66D6D0).copy(alpha = .14f)
                drawCircle(c, size.height * .72f, Offset(size.width * .84f, size.height * .48f), style = Stroke(2.dp.toPx()))
                drawCircle(c, size.height * .48f, Offset(size.width * .84f, size.height * .48f), style = Stroke(1.dp.toPx()))
                drawLine(c, Offset(size.width * .65f, 0f), Offset(size.width * .65f, size.height), 1.dp.toPx())
            }
        }

        // Light text unless an event without hero artwork is shown.
        val hasEventArtwork = event == null || sportsHeroArtwork(event) != null
        val primaryText = if (hasEventArtwork) Color(0xFFF6FBFF) else XtvTextPrimary
        val secondaryText = if (hasEventArtwork) Color(0xFFD3E4EC) else XtvTextSecondary

        Row(Modifier.fillMaxSize().padding(horizontal = 25.dp, vertical = 16.dp), verticalAlignment = Alignment.Top) {
            // The weights 1.18 and 0.82 add up to 2, so the text column takes 59% of the padded
            // width and the right box takes 41%.
            Column(Modifier.weight(1.18f).fillMaxSize(), verticalArrangement = Arrangement.Center) {
                // When the light palette is active, the eyebrow is always light blue. Otherwise an
                // event is shown, and LIVE switches it to green.
                Text(eyebrow, color = if (hasEventArtwork) Color(0xFF75DCF2) else if (event?.state == "LIVE") liveGreen else cyan, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp)
                Spacer(Modifier.height(8.dp))
                // The placeholder title has its own line break. Three lines are allowed so it
                // never gets cut short, while long event titles end in an ellipsis.
                Text(title, color = primaryText, fontSize = if (event == null) 38.sp else 33.sp, fontWeight = FontWeight.Black, lineHeight = 36.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(7.dp))
                Text(subtitle, color = secondaryText, fontSize = 14.sp, maxLines = 2)
                // The start-time line only appears for an event, so the channel and placeholder
                // layouts are one row shorter.
                if (event != null) Text(sportsTimeLabel(event.startTime), color = secondaryText, fontSize = 12.sp)
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                    // The primary button is disabled only when there is neither an event nor a
                    // channel. "VER AHORA" needs both a LIVE state and a playable event. A STARTED
                    // event, or a LIVE event that is not playable, gets "VER EVENTO".
                    XtvButton(onPrimary, modifier = Modifier.focusRequester(focusRequester), enabled = event != null || homeChannel != null) { Text(if (event?.state == "LIVE" && event.playable) "▶  VER AHORA" else if (event != null) "ⓘ  VER EVENTO" else if (homeChannel != null) "▶  VER CANAL" else "Sin señales") }
                    // The secondary button is never disabled. Its label is the only thing that
                    // changes between the event and non-event cases.
                    XtvButton(onSecondary) { Text(if (event != null) "Más información" else "Actualizar") }
                }
            }
            Box(Modifier.weight(.82f).fillMaxSize(), contentAlignment = Alignment.Center) {
                if (event != null) SportsOfficialBadges(event, Modifier.fillMaxWidth().padding(12.dp), 74.dp)
                else if (!homeChannel?.icon.isNullOrBlank()) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(Modifier.size(100.dp).clip(RoundedCornerShape(24.dp)).background(Color.White.copy(alpha = .08f)).border(1.dp, Color.White.copy(alpha = .16f), RoundedCornerShape(24.dp)), contentAlignment = Alignment.Center) {
                            AsyncImage(model = homeChannel?.icon, contentDescription = null, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize().padding(12.dp))
                        }
                        // A missing channel name shows as empty text, so the icon tile still lines
                        // up above the caption.
                        Text(homeChannel?.name ?: "", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text("CANAL DESTACADO", color = Color(0xFF91D9DE), fontSize = 9.sp, letterSpacing = 1.5.sp)
                    }
                } else Text("XTV  /  SPORTS", color = cyan, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
