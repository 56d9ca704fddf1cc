/*
 * Builds the text for one sport facet button: an optional selection bullet, a display name, then "
 * · " and the facet's count. The name is chosen by rules in a fixed order: the OTHER id first,
 * then region ids, then the facet's own name, and last the copy for a known sport id or the raw
 * id.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.dortanor.xtv.data.sportCopy
import com.dortanor.xtv.data.network.LiveSportFacetDto

internal class SportCountLabel(
    private val sport: String?,
    private val item: LiveSportFacetDto,
) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        androidx.tv.material3.Text(
            text =
                buildString {
                    // The bullet marks the facet whose id equals the selected sport, so a null
                    // sport never matches and no facet gets a bullet.
                    if (sport == item.id) append("● ")
                    // The id-based fallback runs only when item.name is blank. A non-blank name is
                    // therefore shown for every id except OTHER and region ids, because those two
                    // cases are checked first.
                    append(
                        when {
                            item.id == "OTHER" -> "Otros deportes"
                            // The code after the first colon picks the name: "region:MX" shows
                            // "México", "region:LATAM" shows "Latinoamérica", and any other code,
                            // even an empty one, shows "Internacional".
                            item.id.startsWith("region:") ->
                                when (item.id.substringAfter(':')) {
                                    "MX" -> "México"
                                    "LATAM" -> "Latinoamérica"
                                    else -> "Internacional"
                                }
                            else ->
                                item.name.ifBlank {
                                    // Known sport ids get their display copy, others show the raw id
                                    when (item.id) {
                                        "MMA_BOXING", "TENNIS", "BASEBALL", "VOLLEYBALL", "MMA", "GOLF",
                                        "MOTORSPORT", "FOOTBALL", "BASKETBALL", "AMERICAN_FOOTBALL",
                                        "BOXING", "WRESTLING", "HOCKEY",
                                        -> sportCopy(item.id)
                                        else -> item.id
                                    }
                                }
                        },
                    )
                    append(" · ")
                    // The count is appended as text. Example: a selected facet named "Fútbol" with
                    // a count of 12 reads "● Fútbol · 12".
                    append(item.count)
                },
            modifier = Modifier,
            color = androidx.compose.ui.graphics.Color.Unspecified,
            fontSize = androidx.compose.ui.unit.TextUnit.Unspecified,
            fontStyle = null,
            fontWeight = null,
            fontFamily = null,
            letterSpacing = androidx.compose.ui.unit.TextUnit.Unspecified,
            textDecoration = null,
            textAlign = null,
            lineHeight = androidx.compose.ui.unit.TextUnit.Unspecified,
            overflow = androidx.compose.ui.text.style.TextOverflow.Clip,
            softWrap = true,
            maxLines = Int.MAX_VALUE,
            minLines = 1,
        )
    }
}
