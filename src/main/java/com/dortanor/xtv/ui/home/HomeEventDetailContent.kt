/*
 * Builds the content of a centered event detail card as a BoxWithConstraintsScope lambda. The card
 * shows a header label, the title, an optional competition, the start time and the status, plus a
 * live button only when isPlayableLive holds. The FocusRequester first is always attached to
 * exactly one node: the live button when it exists, otherwise the card itself. Requesting focus on
 * first therefore has a target in both cases.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dortanor.xtv.data.network.SportsEventDto
import com.dortanor.xtv.ui.components.XtvActionSize
import com.dortanor.xtv.ui.components.XtvActionStyle
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.theme.XtvPrimary
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvTextSecondary
import com.dortanor.xtv.ui.theme.cinemaSurface
import kotlin.ranges.coerceIn

/**
 * Width is 52% of maxWidth clamped to 350–700dp. At 1000dp it is 520dp; at 600dp the 312dp result
 * rises to 350dp; at 1600dp the 832dp result drops to 700dp. The lambda reads maxWidth and align,
 * so it must run inside a BoxWithConstraints.
 */
internal fun HomeEventDetailContent(
    event: SportsEventDto,
    first: FocusRequester,
    onLive: () -> Unit
): @Composable BoxWithConstraintsScope.() -> Unit = {
    Column(
        modifier = Modifier
            .align(Alignment.Center)
            .width((maxWidth * 0.52f).coerceIn(350.dp, 700.dp))
            .clip(RoundedCornerShape(20.dp))
            .cinemaSurface(20.dp, true)
            .padding(26.dp)
            .focusGroup()
            .then(if (event.isPlayableLive()) Modifier else Modifier.focusRequester(first).focusable()),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            "XTV SPORTS  /  EVENTO DEL DÍA",
            color = XtvPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
        // Long titles are cut after three lines and end with an ellipsis.
        Text(
            event.title,
            color = XtvTextPrimary,
            fontSize = 29.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
            lineHeight = 33.sp
        )
        // Competition appears only when it is present and not blank; null, empty or
        // whitespace-only values add no row.
        event.competition?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = XtvTextSecondary, fontSize = 14.sp)
        }
        Text(
            homeEventTimeLabel(event.startTime),
            color = XtvTextPrimary,
            fontSize = 15.sp
        )
        // Status is computed once and reused for both the label text and its color.
        val status = homeEventStatus(event)
        Text(
            when (status) {
                // The when must cover every HomeEventStatus value because it is used as an
                // expression. Only LIVE gets the green color; the other states use XtvPrimary.
                HomeEventStatus.LIVE -> "En vivo"; HomeEventStatus.UPCOMING -> "Próximo evento"; HomeEventStatus.UNCONFIRMED -> "Estado pendiente de confirmación"
            }, color = if (status == HomeEventStatus.LIVE) Color(0xFF77D89F) else XtvPrimary,
            fontSize = 14.sp
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // This is the same check as the focus modifier on the Column. The two must stay in
            // step, or first would end up attached to both nodes or to neither.
            if (event.isPlayableLive()) {
                XtvButton(
                    onClick = onLive,
                    modifier = Modifier.focusRequester(first),
                    style = XtvActionStyle.Primary,
                    shape = 12.dp,
                    size = XtvActionSize.Compact,
                ) { Text("Ver en vivo") }
            }
        }
    }
}
