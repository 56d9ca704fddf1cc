/*
 * Shows a modal dialog for one sports event: a backdrop header with title, competition line and
 * badges, a row with start time and state, an optional channel card, and a button row. A
 * FocusRequester and a LaunchedEffect, both keyed on eventId, give initial focus to whichever
 * button leads the row. The play button exists only when sportsEventAction returns PLAY; otherwise
 * close is the only button. The system dismiss and every close button call the same onClose.
 */
package com.dortanor.xtv.ui.sports

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import com.dortanor.xtv.data.network.SportsEventDto
import com.dortanor.xtv.data.network.SportsHomeChannelDto
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.theme.xtvSurface
import com.dortanor.xtv.ui.theme.xtvSurfaceVariant
import com.dortanor.xtv.ui.theme.xtvTextPrimary

// Event dialog: the event header, the channel card and the play and close buttons.
@Composable
fun ArenaEventDialog(
    event: SportsEventDto,
    channel: SportsHomeChannelDto?,
    onClose: () -> Unit,
    onPlay: () -> Unit,
    playLabel: String = "▶  Ver ahora",
) {
    // Decides both which buttons appear and which one gets initial focus: true composes play then
    // close with focus on play, false composes only close with focus on it.
    val canPlay = sportsEventAction(event) == SportsEventAction.PLAY
    // Uses the same key as the effect below, so showing the dialog for another event yields a
    // fresh requester and a fresh focus request.
    val primaryFocus = remember(event.eventId) { FocusRequester() }
    // Runs once per eventId; recompositions for the same event do not steal focus back from a
    // button the user moved to.
    LaunchedEffect(event.eventId) {
        // Wait one frame so the dialog's buttons are attached before requesting focus.
        withFrameNanos { }
        // The requester is attached to one button in both branches of the button row, so there is
        // always a target here.
        primaryFocus.requestFocus()
    }
    // Back or an outside tap calls onClose, the same callback the close buttons use.
    Dialog(onDismissRequest = onClose) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth(0.75f)
                    .background(xtvSurface, RoundedCornerShape(16.dp))
                    .border(1.dp, borderColor, RoundedCornerShape(16.dp))
                    .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The fixed 190dp box is clipped to rounded corners so the backdrop, sized with
            // matchParentSize, stays inside them.
            Box(
                modifier = Modifier.fillMaxWidth().height(190.dp).clip(RoundedCornerShape(12.dp)),
            ) {
                // Composed before the Row, so it is drawn underneath the text and badges.
                SportsContextBackdrop(
                    event,
                    modifier = Modifier.matchParentSize(),
                )
                Row(
                    modifier = Modifier.fillMaxSize().padding(18.dp),
                    horizontalArrangement = Arrangement.spacedBy(18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the text column whatever width remains after the fixed
                    // 165dp badge column.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // When hero artwork exists, the three texts below switch from theme
                        // colours to fixed colour literals.
                        val hasOfficialHero = sportsHeroArtwork(event) != null
                        Text(
                            text = "XTV SPORTS  /  EVENTO",
                            color = if (hasOfficialHero) Color(0xFF75DCF2) else cyan,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp,
                        )
                        Text(
                            text = event.title,
                            color = if (hasOfficialHero) Color.White else xtvTextPrimary,
                            fontSize = 23.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // With no competition, the label is looked up by a key built from the
                        // sport, e.g. sport "football" gives "sport:football".
                        Text(
                            text = event.competition ?: sportsFilterLabel("sport:" + event.sport),
                            color = if (hasOfficialHero) Color(0xFFD3E4EC) else secondary,
                            fontSize = 12.sp,
                        )
                    }
                    SportsOfficialBadges(
                        event = event,
                        modifier = Modifier.width(165.dp),
                        height = 55.dp,
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the time take the free width and pushes the state label to the
                // row's right end.
                Text(
                    sportsTimeLabel(event.startTime),
                    modifier = Modifier.weight(1f),
                    color = xtvTextPrimary,
                    fontSize = 13.sp,
                )
                // Matching is exact and case-sensitive: only "LIVE" and "STARTED" are recognised,
                // and any other value, including null, shows "PROGRAMADO".
                val stateText =
                    when (event.state) {
                        "LIVE" -> "● EN VIVO"
                        "STARTED" -> "INICIADO"
                        else -> "PROGRAMADO"
                    }
                // Only LIVE gets liveGreen; STARTED and scheduled events share cyan.
                Text(
                    stateText,
                    color = if (event.state == "LIVE") liveGreen else cyan,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // A null channel drops the whole card, with no placeholder row.
            if (channel != null) {
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(xtvSurfaceVariant)
                            .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Null or blank icons compose no image, so the name column starts at the
                    // card's left padding.
                    channel.icon?.takeIf { it.isNotBlank() }?.let {
                        AsyncImage(
                            model = it,
                            contentDescription = null,
                            modifier = Modifier.size(40.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text("CANAL DEL ENCUENTRO", color = secondary, fontSize = 9.sp, letterSpacing = 1.sp)
                        Text(channel.name, color = xtvTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Exactly one button carries primaryFocus in each branch; attaching it to two
                // would conflict.
                if (canPlay) {
                    XtvButton(
                        onClick = onPlay,
                        modifier = Modifier.focusRequester(primaryFocus),
                    ) { Text(playLabel) }
                    // A second close button that does not get initial focus when play is shown.
                    XtvButton(onClick = onClose) { Text("Cerrar") }
                } else {
                    XtvButton(
                        onClick = onClose,
                        modifier = Modifier.focusRequester(primaryFocus),
                    ) { Text("Cerrar") }
                }
            }
        }
    }
}
