/*
 * Shows a top-right panel over the player for choosing the audio track and subtitles, with an
 * optional hand-off action. PlayerTrackMenu builds the panel inside a TvPlayerSheet and renders
 * every choice through TrackMenuOption. Each option hands its action to the sheet's dismiss block,
 * which runs the caller's selection callback and then onDismiss. The firstFocus requester must end
 * up attached to exactly one option so the sheet has a focus target on open.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dortanor.xtv.player.TrackInfo
import com.dortanor.xtv.ui.components.XtvActionSize
import com.dortanor.xtv.ui.components.XtvActionStyle
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.theme.LocalXtvPalette
import com.dortanor.xtv.ui.theme.XtvControlTokens
import com.dortanor.xtv.ui.theme.XtvDarkPalette
import com.dortanor.xtv.ui.theme.XtvPrimary
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvTextSecondary
import com.dortanor.xtv.ui.theme.XtvTypography
import com.dortanor.xtv.ui.theme.cinemaSurface

/**
 * Subtitle selection is driven by selectedSubtitleTrackId together with each track's isSelected,
 * while audio selection relies only on isSelected; a null subtitle id means subtitles are off.
 */
@Composable
fun PlayerTrackMenu(
    audioTracks: List<TrackInfo>,
    subtitleTracks: List<TrackInfo>,
    selectedSubtitleTrackId: String?,
    firstFocus: FocusRequester,
    onAudioSelected: (String) -> Unit,
    onSubtitleSelected: (String?) -> Unit,
    onDismiss: () -> Unit,
    onSendToMobile: (() -> Unit)? = null
) {
    // The dark palette is provided here so the panel uses it whatever palette surrounds the
    // player.
    CompositionLocalProvider(LocalXtvPalette provides XtvDarkPalette) {
        // The panel is anchored top-end with a very light scrim, so most of the video stays
        // visible behind it.
        TvPlayerSheet(title = "Audio y subtítulos", onDismiss = onDismiss, initialFocus = firstFocus, alignment = Alignment.TopEnd, scrimAlpha = .08f) { dismiss ->
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Width is 32% of the available width, clamped to 300–410dp and never closer than 28dp
            // to the edges. For example, 960dp gives 307.2dp, 1920dp gives 410dp, and 320dp first
            // clamps to 300dp, then drops to 292dp.
            val panelWidth = (maxWidth * .32f).coerceIn(300.dp, 410.dp).coerceAtMost(maxWidth - 28.dp); val maxContentHeight = maxHeight - 36.dp
            // heightIn caps the panel so long track lists scroll instead of overflowing. Because
            // padding comes after verticalScroll, it scrolls with the content, and focusGroup
            // keeps D-pad focus grouped within the panel.
            Column(Modifier.align(Alignment.TopEnd).padding(top = 18.dp, end = 20.dp).width(panelWidth).heightIn(max = maxContentHeight).cinemaSurface(XtvControlTokens.panelRadius, true).verticalScroll(rememberScrollState()).focusGroup().padding(horizontal = 16.dp, vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
                Text("REPRODUCCIÓN", color = XtvPrimary, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp)
                Text("Audio y subtítulos", Modifier.padding(top = 4.dp, bottom = 10.dp), style = XtvTypography.titleLarge, color = XtvTextPrimary, fontSize = 18.sp)
                Text("AUDIO", color = XtvTextSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp, modifier = Modifier.padding(top = 2.dp, bottom = 3.dp))
                // The first audio option takes firstFocus. A blank label falls back to the
                // language, then to "Audio", so a track with label "" and language "es" shows
                // "es".
                if (audioTracks.isEmpty()) Text("Sin pistas alternativas", color = XtvTextSecondary, fontSize = 13.sp, modifier = Modifier.padding(vertical = 7.dp)) else audioTracks.forEachIndexed { i, t -> TrackMenuOption((t.label.ifBlank { t.language ?: "Audio" }), t.isSelected, if (i == 0) Modifier.focusRequester(firstFocus) else Modifier) { dismiss { onAudioSelected(t.id); onDismiss() } } }
                Box(Modifier.fillMaxWidth().padding(vertical = 9.dp).height(1.dp).background(XtvTextSecondary.copy(alpha = .16f)))
                Text("SUBTÍTULOS", color = XtvTextSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp, modifier = Modifier.padding(bottom = 3.dp))
                // When there are no audio options, "Desactivados" takes firstFocus instead, so the
                // requester always has a target.
                TrackMenuOption("Desactivados", selectedSubtitleTrackId == null, if (audioTracks.isEmpty()) Modifier.focusRequester(firstFocus) else Modifier) { dismiss { onSubtitleSelected(null); onDismiss() } }
                // A track is checked either when its id matches selectedSubtitleTrackId or when it
                // reports isSelected itself.
                subtitleTracks.forEach { t -> TrackMenuOption(t.label.ifBlank { t.language ?: "Subtítulos" }, t.id == selectedSubtitleTrackId || t.isSelected, Modifier) { dismiss { onSubtitleSelected(t.id); onDismiss() } } }
                // The hand-off section appears only when a callback is supplied, since it defaults
                // to null.
                if (onSendToMobile != null) {
                    Box(Modifier.fillMaxWidth().padding(vertical = 9.dp).height(1.dp).background(XtvTextSecondary.copy(alpha = .16f)))
                    Text(
                        "CONTINUAR EN", color = XtvTextSecondary, fontSize = 11.sp,
                        fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
                        modifier = Modifier.padding(bottom = 3.dp)
                    )
                    // This option never shows a checkmark because it is an action, not a
                    // selection.
                    TrackMenuOption("Enviar al móvil", false, Modifier) {
                        dismiss { onSendToMobile(); onDismiss() }
                    }
                }
            }
        }
    }
    }
}

/**
 * Each option is a full-width, compact, start-aligned quiet button. The label takes the remaining
 * width and wraps to at most two lines before ellipsizing.
 */
@Composable private fun TrackMenuOption(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    XtvButton(onClick = onClick, modifier = modifier.fillMaxWidth(), style = XtvActionStyle.Quiet, selected = selected, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 9.dp), size = XtvActionSize.Compact, shape = XtvControlTokens.menuActionRadius) {
        Text(label, Modifier.weight(1f), fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // The checkmark is drawn only for the selected state, to the right of the label.
        if (selected) Text("✓", Modifier.padding(start = 8.dp), color = XtvPrimary, fontSize = 16.sp)
    }
}
