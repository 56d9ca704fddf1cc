/*
 * The cards of the profile selection row: one per profile, with its avatar glyph and colour, its
 * name and a lock line when entry needs the PIN, plus the card that opens the new-profile form.
 */
package com.dortanor.xtv.ui.profiles

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.dortanor.xtv.data.network.ProfileDto
import com.dortanor.xtv.data.profiles.ProfileAvatars
import com.dortanor.xtv.ui.theme.XtvFocusBorder
import com.dortanor.xtv.ui.theme.XtvSurface
import com.dortanor.xtv.ui.theme.XtvSurfaceVariant
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvTextSecondary

/**
 * needPin is decided by the caller and only changes the third line here. What a click does,
 * including any PIN prompt, is up to onClick.
 */
@Composable
internal fun ProfileCard(
    profile: ProfileDto,
    modifier: Modifier,
    needPin: Boolean,
    onClick: () -> Unit,
) {
    // The caller's modifier, for example a focus requester, is passed straight to the shared
    // surface.
    ProfileCardSurface(onClick = onClick, modifier = modifier) {
        // The avatar is a 96dp filled circle. Its colour comes from ProfileAvatars using the
        // avatar key and the profile id.
        Box(
            modifier = Modifier
                .size(96.dp)
                .background(Color(ProfileAvatars.colorFor(profile.avatarKey, profile.id)), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph comes from ProfileAvatars using the avatar key and the profile name,
            // centred in the circle.
            Text(
                text = ProfileAvatars.glyphFor(profile.avatarKey, profile.name),
                color = Color.White,
                fontSize = 40.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // The name gets one line within the 168dp card minus 24dp of padding, about 144dp, and is
        // ellipsized beyond that.
        Text(
            text = profile.name,
            color = XtvTextPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
        // The PIN line wins over the kids label. With neither, a single space still takes up one
        // line of height, so every card in the row stays the same height.
        Text(
            text = if (needPin) "🔒 Con PIN" else if (profile.isKids) "Infantil" else " ",
            color = XtvTextSecondary,
            fontSize = 13.sp,
            maxLines = 1,
        )
    }
}

/**
 * The add card uses the same surface and three-part layout as a profile card, so it lines up with
 * the row.
 */
@Composable
internal fun AddProfileCard(onClick: () -> Unit) {
    // A bare Modifier is passed, so this card cannot take a focus requester from the caller.
    ProfileCardSurface(onClick = onClick, modifier = Modifier) {
        Box(
            modifier = Modifier
                .size(96.dp)
                .background(XtvSurfaceVariant, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The plus sign stands in the same 96dp circle as an avatar, on the variant surface
            // colour.
            Text(text = "+", color = XtvTextPrimary, fontSize = 44.sp, fontWeight = FontWeight.Light)
        }
        Text(
            text = "Agregar perfil",
            color = XtvTextPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
        // This blank line mirrors the PIN or kids line of ProfileCard, keeping the heights equal.
        Text(text = " ", color = XtvTextSecondary, fontSize = 13.sp)
    }
}

/**
 * ProfileCardSurface holds the shared card frame. Both card kinds pass their three stacked parts
 * as content.
 */
@Composable
private fun ProfileCardSurface(
    onClick: () -> Unit,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    // One shape serves both the surface and the focus border, so the border follows the rounded
    // corners.
    val shape = RoundedCornerShape(18.dp)
    // The 168dp width is chained after the caller's modifier. On focus, the container switches to
    // the variant colour and gains a 2dp border.
    Surface(
        onClick = onClick,
        modifier = modifier.width(168.dp),
        shape = ClickableSurfaceDefaults.shape(shape = shape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = XtvSurface,
            focusedContainerColor = XtvSurfaceVariant,
        ),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(border = BorderStroke(2.dp, XtvFocusBorder), shape = shape),
        ),
    ) {
        // The padding sits inside the surface. Contents are centred horizontally and spaced 10dp
        // apart.
        Column(
            modifier = Modifier.padding(vertical = 20.dp, horizontal = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each top-level element that the content lambda emits becomes one row of this column.
            content()
        }
    }
}
