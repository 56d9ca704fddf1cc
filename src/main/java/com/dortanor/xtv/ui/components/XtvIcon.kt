/*
 * Draws the symbol of a context-menu action role in the given tint.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.Icon

/**
 * Each role maps to exactly one filled Material icon. The when has no else branch, so a new role
 * in XtvActionRole will not compile until it is given an icon here.
 */
@Composable
fun XtvIcon(role: XtvActionRole, modifier: Modifier = Modifier, tint: Color) {
    // Default gets the neutral horizontal dots rather than the symbol of a specific action.
    val icon = when (role) {
        XtvActionRole.Resume -> Icons.Filled.PlayArrow
        XtvActionRole.Approve -> Icons.Filled.ThumbUp
        XtvActionRole.Disapprove -> Icons.Filled.ThumbDown
        XtvActionRole.Destructive -> Icons.Filled.Delete
        XtvActionRole.Certain -> Icons.Filled.Check
        XtvActionRole.Cancel -> Icons.Filled.Close
        XtvActionRole.Episodes -> Icons.Filled.VideoLibrary
        XtvActionRole.Quality -> Icons.Filled.HighQuality
        XtvActionRole.Default -> Icons.Filled.MoreHoriz
    }
    // contentDescription is null, so the icon itself is not announced by accessibility services;
    // any spoken meaning has to come from text next to it.
    Icon(imageVector = icon, contentDescription = null, modifier = modifier, tint = tint)
}
