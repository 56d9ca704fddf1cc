// Stand-in for androidx.tv (tv-material / tv-foundation), which the reachable registries do not
// serve; it hands the work on to Compose material3 1.3.1 and foundation 1.7.6.
package androidx.tv.material3

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material3.Icon as Material3Icon

/** Draws [imageVector] tinted with [tint], [LocalContentColor] by default. */
@Composable
fun Icon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    Material3Icon(
        imageVector = imageVector,
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint,
    )
}
