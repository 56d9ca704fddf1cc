/*
 * Renders one sports event as a focusable TV card that is a fixed 164dp tall and as wide as the
 * caller asks. Inside the card a backdrop fills a Box, and a padded Row is laid over it with the
 * official badges on the left and a text column on the right. Whether hero artwork exists for the
 * event decides the text colours, so light text stays readable over images. The card itself holds
 * no state; clicks go straight to the caller's onClick.
 */
package com.dortanor.xtv.ui.sports

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import com.dortanor.xtv.data.network.SportsEventDto
import com.dortanor.xtv.ui.theme.XtvFocusBackground
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvTextSecondary

// Draws a single sports event card: its background, artwork, official badges, competition,
// state, title and start time. Lighter text colours are used when hero artwork is shown.
@Composable
private fun ArenaEventCard(
    dto: SportsEventDto,
    width: Dp,
    onClick: () -> Unit,
) { val cardHeight: Dp = 164.dp; Card(
        onClick = onClick,
        modifier = Modifier.width(width).height(cardHeight),
        colors = CardDefaults.colors(
            containerColor = Panel,
            focusedContainerColor = XtvFocusBackground,
        ),
        border = CardDefaults.border(
            focusedBorder = Border(
                border = BorderStroke(2.dp, Cyan),
                shape = RoundedCornerShape(10.dp),
            ),
        ),
    ) {
        // The backdrop comes first in the Box so it is drawn beneath the Row, and matchParentSize
        // sizes it to the Box without affecting how the Box is measured. A non-null result from
        // sportsHeroArtwork switches the text to the light colour pair.
        Box(modifier = Modifier.fillMaxSize()) { SportsContextBackdrop(dto, Modifier.matchParentSize()); val heroBackdrop = sportsHeroArtwork(dto) != null
            // With artwork the text uses fixed light colours; without it the text uses the theme's
            // primary and secondary colours.
            val primaryText = if (heroBackdrop) Color(0xFFF4FAFF) else XtvTextPrimary
            val secondaryText = if (heroBackdrop) Color(0xFFD3E5ED) else XtvTextSecondary

            // The vertical padding leaves 164 - 2·10 = 144dp of height for the badges and text.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 15.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The badges take a fixed 120dp, so the text column gets what remains. For a 500dp
                // card that is 500 - 30 padding - 120 - 12 spacing = 338dp.
                SportsOfficialBadges(dto, Modifier.width(120.dp), 43.dp)
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // When competition is null the label falls back to sportsFilterLabel with
                        // a "sport:" key, so sport "football" looks up "sport:football". The
                        // weight lets the state label keep its natural width while this text is
                        // cut with an ellipsis.
                        Text(
                            text = dto.competition ?: sportsFilterLabel("sport:" + dto.sport),
                            modifier = Modifier.weight(1f),
                            color = secondaryText,
                            fontSize = 10.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        // Only the exact values "LIVE" and "STARTED" are recognised, and every
                        // other state shows the upcoming label. Only LIVE is green, so a started
                        // event stays cyan.
                        Text(
                            text =
                                when (dto.state) {
                                    "LIVE" -> "● EN VIVO"
                                    "STARTED" -> "INICIADO"
                                    else -> "PRÓXIMO"
                                },
                            color = if (dto.state == "LIVE") LiveGreen else Cyan,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // The title may wrap to two lines before it is cut with an ellipsis.
                    Text(
                        text = dto.title,
                        color = primaryText,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                    // The start time is shown on one line as formatted by sportsTimeLabel.
                    Text(
                        text = sportsTimeLabel(dto.startTime),
                        color = secondaryText,
                        fontSize = 10.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
