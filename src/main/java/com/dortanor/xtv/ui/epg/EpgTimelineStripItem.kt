/*
 * Renders one row of an EPG program strip inside a lazy list, built from a shared program list and
 * a shared clock state. Each row is drawn by calling the object with a list index. The row reads
 * the clock to decide whether the program is on air now. An on-air row gets a highlighted
 * background, an accent border, a prefixed time range, a bold title and a progress bar.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.dortanor.xtv.data.network.LiveEpgProgramDto
import com.dortanor.xtv.ui.theme.xtvFocusBackground
import com.dortanor.xtv.ui.theme.xtvTextPrimary
import com.dortanor.xtv.ui.theme.xtvTextSecondary

internal class EpgTimelineStripItem(
    private val items: List<LiveEpgProgramDto>,
    private val nowMillis: MutableState<Long>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must come from the same items list, because an out-of-range index throws here.
        val program = items[index]
        // Reading nowMillis.value during composition subscribes this row to that state, so the
        // highlight and the bar refresh whenever the shared clock is updated.
        val current = isCurrent(program, nowMillis.value)
        // Fracción transcurrida del programa en emisión (0..1), solo si sus instantes son válidos.
        val startInstant = parseInstant(program.start)
        val endInstant = parseInstant(program.end)
        // The endInstant > startInstant check rules out dividing by zero. For example, start 1000,
        // end 5000 and now 2000 give 1000 / 4000 = 0.25. The value is clamped in case now falls
        // outside the program's bounds.
        val progress = if (current && startInstant != null && endInstant != null && endInstant > startInstant) {
            ((nowMillis.value - startInstant).toFloat() / (endInstant - startInstant)).coerceIn(0f, 1f)
        } else null
        // Background and border use the same 9 dp rounded shape, so the outline follows the filled
        // corners.
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(
                    if (current) xtvFocusBackground else LivePanel,
                    RoundedCornerShape(9.dp),
                )
                .border(
                    1.dp,
                    if (current) LiveAccent.copy(alpha = 0.55f) else LiveBorder,
                    RoundedCornerShape(9.dp),
                )
                .padding(horizontal = 11.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the current program gets the on-air prefix and the accent text color.
            Text(
                text = buildString {
                    if (current) append("●  AHORA  ·  ")
                    append(formatIso(program.start))
                    append(" – ")
                    append(formatIso(program.end))
                },
                color = if (current) LiveAccent else xtvTextSecondary,
                fontSize = 11.sp,
            )
            // Long titles are limited to two lines and then cut with an ellipsis.
            Text(
                text = program.title,
                color = xtvTextPrimary,
                fontWeight = if (current) FontWeight.Bold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodyMedium,
            )
            // A null progress skips both the spacer and the bar, so rows that are not current or
            // have unparseable times keep their compact height.
            if (progress != null) {
                Spacer(Modifier.height(5.dp))
                Box(
                    Modifier.fillMaxWidth().height(3.dp)
                        .background(xtvTextSecondary.copy(alpha = 0.16f), CircleShape),
                ) {
                    // The fill takes progress as a fraction of the track width, so 0.25 fills a
                    // quarter.
                    Box(
                        Modifier.fillMaxWidth(progress).height(3.dp)
                            .background(LiveAccent, CircleShape),
                    )
                }
            }
        }
    }
}
