/*
 * Decides which sports artwork may be shown and draws it. It checks image URLs against fixed
 * patterns, paints a backdrop, and lays out crest or name badges for one event. sportsHeroArtwork
 * is the single gate for the large image, and verifiedSportsIdentityBadge gates each crest.
 * SportsContextBackdrop and SportsOfficialBadges both call sportsHeroArtwork on the same event.
 * When artwork passes, the backdrop shows it under a fixed scrim and the badges switch from theme
 * colors to fixed colors. Otherwise both fall back to the theme and the sport's line motif.
 */
package com.dortanor.xtv.ui.sports

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import com.dortanor.xtv.data.network.SportsEventDto
import com.dortanor.xtv.ui.theme.xtvIsDark
import com.dortanor.xtv.ui.theme.xtvPrimary
import com.dortanor.xtv.ui.theme.xtvSurface
import com.dortanor.xtv.ui.theme.xtvSurfaceVariant
import com.dortanor.xtv.ui.theme.xtvTextPrimary
import com.dortanor.xtv.ui.theme.xtvTextSecondary

// ── Shared brand artwork block ───────────────────────────────────────────────
// One visual language wherever something sits in its sports context: the
// decorative court/field of that sport, with the team crests and league mark on
// top when verified ones exist. Without team names the sport symbol is shown,
// and without a competition name the filter's label. Only art whose URL passes
// a strict official-host allowlist here is rendered.

private val OfficialIdentityMedia =
    Regex("^https://media[.]api-sports[.]io/football/(?:teams|leagues)/[0-9]{1,12}[.]png$")

/**
 * Returns the input unchanged only if it is non-blank, at most 300 characters, and fully matches
 * the anchored crest pattern. That pattern requires https, a teams or leagues path, a 1–12 digit
 * id and a .png ending. Any other input, including an http or .jpg URL, yields null, so callers
 * show initials or nothing.
 */
fun verifiedSportsIdentityBadge(raw: String?): String? =
    raw?.takeIf { it.isNotBlank() && it.length <= 300 }
        ?.takeIf(OfficialIdentityMedia::matches)

/**
 * Accepts the hero URL only when it fits the pattern paired with its declared kind; an unknown
 * kind or a mismatched URL returns null.
 */
fun sportsHeroArtwork(event: SportsEventDto?): String? {
    val dto = event ?: return null
    val url = dto.heroImageUrl ?: return null
    val supportedSportsCodes = setOf(
        "FOOTBALL", "BASKETBALL", "BASEBALL", "TENNIS", "GOLF", "AMERICAN_FOOTBALL",
        "HOCKEY", "VOLLEYBALL", "MMA_BOXING", "BOXING", "MMA", "WRESTLING", "MOTORSPORT", "OTHER"
    )
    // A missing or unlisted sport becomes OTHER, so an event with sport "CRICKET" is accepted only
    // with the composition URL built for OTHER. The comparison is case-sensitive.
    val sport = dto.sport?.takeIf { it in supportedSportsCodes } ?: "OTHER"
    // The composition kind needs an exact string match on the URL derived from the normalized
    // sport code, not a pattern.
    if (dto.heroArtworkKind == "XTV_COMPOSITION" &&
        url == "https://api.artwork.example/api/v1/content/live/r02-art/$sport.png"
    ) return url
    // The event-image kind allows only thumb, fanart or poster paths with a plain filename and an
    // image extension, compared case-insensitively.
    if (dto.heroArtworkKind == "VERIFIED_EVENT_IMAGE" &&
        Regex(
            "^https://(?:www|r2)[.]thesportsdb[.]com/(?:images/media/)?event/" +
                "(?:thumb|fanart|poster)/[A-Za-z0-9_.-]+[.](?:jpg|jpeg|png|webp)$",
            RegexOption.IGNORE_CASE
        ).matches(url)
    ) return url
    return null
}

@Composable
fun SportsContextBackdrop(dto: SportsEventDto?, modifier: Modifier = Modifier) {
    val heroImage = sportsHeroArtwork(dto)
    // The accent tints both the photo scrim and the motif; sports without their own entry use the
    // theme primary.
    val accent = when (dto?.sport) {
        "FOOTBALL" -> Color(0xFF3C9A78)
        "BASKETBALL" -> Color(0xFFC17C49)
        "BASEBALL" -> Color(0xFF497BA5)
        "MOTORSPORT" -> Color(0xFFB35C66)
        else -> xtvPrimary
    }
    // Mixes a little accent into the surface, 18% in dark theme and 6% in light, so the sweep
    // stays subtle.
    val badgeTint = lerp(xtvSurface, accent, if (xtvIsDark) 0.18f else 0.06f)
    Box(
        modifier.background(xtvSurface),
        contentAlignment = Alignment.TopStart,
    ) {
        // With verified hero art, the photo fills the box and a left-to-right scrim fades from
        // nearly opaque to 30% alpha, keeping text on the left readable.
        if (heroImage != null) {
            AsyncImage(
                model = heroImage,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
            Box(
                Modifier.matchParentSize().background(
                    Brush.horizontalGradient(
                        listOf(
                            lerp(Color(0xFF071722), accent, 0.16f).copy(alpha = 0.96f),
                            lerp(Color(0xFF0B2130), accent, 0.22f).copy(alpha = 0.82f),
                            Color(0xFF0B2130).copy(alpha = 0.30f)
                        )
                    )
                )
            )
            // Leaves the Box content early so the tonal sweep and line motif are drawn only when
            // there is no hero image.
            return@Box
        }
        // Sport-shaped decorative block: a single tonal sweep plus the sport's
        // own court/field line motif at very low contrast.
        Box(
            Modifier
                .matchParentSize()
                .background(Brush.horizontalGradient(listOf(xtvSurface, badgeTint, xtvSurface)))
        )
        val dark = xtvIsDark
        Canvas(Modifier.matchParentSize()) {
            val w = size.width
            val h = size.height
            // A zero-sized layout pass would draw degenerate shapes, so drawing stops there.
            if (w <= 0f || h <= 0f) return@Canvas
            // The stroke scales with the shorter side but never drops below 1px. A 400×200 canvas
            // gives 1.6px, while 100×80 gives 0.64, which is raised to 1.
            val motifStroke = (minOf(w, h) * 0.008f).coerceAtLeast(1f)
            val motifAlpha = if (dark) 0.12f else 0.07f
            val c = accent.copy(alpha = motifAlpha)
            // The sport is upper-cased here, unlike the accent lookup above. All positions are
            // fractions of width and height, so the motif scales with the box.
            when (dto?.sport?.uppercase()) {
                "FOOTBALL", "AMERICAN_FOOTBALL", "HOCKEY" -> {
                    drawLine(
                        color = c,
                        start = Offset(w * 0.62f, h * 0.05f),
                        end = Offset(w * 0.62f, h * 0.95f),
                        strokeWidth = motifStroke
                    )
                    drawCircle(
                        color = c,
                        radius = w * 0.16f,
                        center = Offset(w * 0.62f, h * 0.5f),
                        style = Stroke(width = motifStroke)
                    )
                }
                "BASKETBALL", "VOLLEYBALL" -> {
                    drawLine(
                        color = c,
                        start = Offset(w * 0.56f, 0f),
                        end = Offset(w * 0.56f, h),
                        strokeWidth = motifStroke
                    )
                    drawCircle(
                        color = c,
                        radius = w * 0.22f,
                        center = Offset(w * 0.86f, h * 0.5f),
                        style = Stroke(width = motifStroke)
                    )
                }
                "MOTORSPORT" -> {
                    // Two diagonal track lines; the first is twice as thick for a sense of depth.
                    drawLine(
                        color = c,
                        start = Offset(w * 0.50f, h * 0.96f),
                        end = Offset(w * 0.88f, h * 0.06f),
                        strokeWidth = motifStroke * 2f
                    )
                    drawLine(
                        color = c,
                        start = Offset(w * 0.67f, h * 0.96f),
                        end = Offset(w * 1.00f, h * 0.06f),
                        strokeWidth = motifStroke
                    )
                }
                else -> {
                    // Golf, baseball, default: a neutral ring set.
                    drawCircle(
                        color = c,
                        radius = w * 0.26f,
                        center = Offset(w * 0.86f, h * 0.52f),
                        style = Stroke(width = motifStroke)
                    )
                    // Concentric with the first ring but smaller, so the two strokes form a ring
                    // pair at the right edge.
                    drawCircle(
                        color = c,
                        radius = w * 0.17f,
                        center = Offset(w * 0.86f, h * 0.52f),
                        style = Stroke(width = motifStroke)
                    )
                }
            }
        }
    }
}

/**
 * Draws nothing for a null event. Otherwise it stacks an optional league crest, a team row or
 * sport symbol, and a one-line competition caption.
 */
@Composable
fun SportsOfficialBadges(dto: SportsEventDto?, modifier: Modifier = Modifier, badgeSize: Dp = 64.dp) {
    dto ?: return
    // True exactly when SportsContextBackdrop is showing hero art, so the fixed text colors match
    // its fixed scrim instead of following the theme.
    val visualMock = sportsHeroArtwork(dto) != null
    val textColor = if (visualMock) Color(0xFFD3E4EC) else xtvTextSecondary
    val primary = if (visualMock) Color(0xFF75DCF2) else xtvPrimary
    // Each crest is verified on its own, so one team can show its crest while the other shows
    // initials.
    val homeBadge = verifiedSportsIdentityBadge(dto.homeBadgeUrl)
    val awayBadge = verifiedSportsIdentityBadge(dto.awayBadgeUrl)
    val competitionBadge = verifiedSportsIdentityBadge(dto.competitionBadgeUrl)
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (competitionBadge != null) {
            AsyncImage(
                model = competitionBadge,
                contentDescription = "Liga: ${dto.competition.orEmpty()}",
                contentScale = ContentScale.Fit,
                modifier = Modifier.size(badgeSize * 0.62f)
            )
        }
        // The team row needs both names non-blank. One missing name falls through to the sport
        // symbol, even if crests exist.
        if (!dto.home.isNullOrBlank() && !dto.away.isNullOrBlank()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                BadgeOrName(homeBadge, dto.home, badgeSize, visualMock)
                Text("VS", color = primary, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                BadgeOrName(awayBadge, dto.away, badgeSize, visualMock)
            }
        } else {
            // No team names: the sport's own symbol says what this is.
            Box(
                Modifier
                    .size(badgeSize)
                    .clip(RoundedCornerShape(14.dp))
                    .background(xtvPrimary.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center
            ) {
                // The symbol's font size follows the badge size, so the default 64dp gives 28.8sp.
                Text(sportsFilterSymbol("sport:${dto.sport}"), color = xtvPrimary, fontSize = (badgeSize.value * 0.45f).sp)
            }
        }
        // Only a null competition falls back to the filter label; an empty string is shown as it
        // is.
        Text(
            text = dto.competition ?: sportsFilterLabel("sport:${dto.sport}"),
            color = textColor,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Fills a fixed-size tile with the crest if one was verified, or else with initials. The tile
 * background uses the same fixed-versus-theme switch as the caller.
 */
@Composable
private fun BadgeOrName(url: String?, name: String?, badgeSize: Dp, visualMock: Boolean) {
    Box(
        modifier = Modifier
            .size(badgeSize)
            .clip(RoundedCornerShape(10.dp))
            .background(
                if (visualMock) Color(0xFF203743).copy(alpha = 0.88f)
                else xtvSurfaceVariant.copy(alpha = 0.53f)
            ),
        contentAlignment = Alignment.Center
    ) {
        if (url != null) {
            AsyncImage(
                model = url,
                contentDescription = name,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize().padding(5.dp)
            )
        } else {
            // Keeps the first letter of each of the last two words. "Paris Saint Germain" gives
            // "SG", and extra spaces are dropped by the blank filter. A null name gives the dash,
            // though this file only passes non-blank names.
            val initials = name?.split(" ")?.filter { it.isNotBlank() }?.takeLast(2)
                ?.joinToString("") { it.take(1).uppercase() } ?: "—"
            Text(
                initials,
                color = if (visualMock) Color(0xFFF4FAFF) else xtvTextPrimary,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp
            )
        }
    }
}
