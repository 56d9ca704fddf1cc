// Stand-in for androidx.tv (tv-material / tv-foundation), which the reachable registries do not
// serve; it hands the work on to Compose material3 1.3.1 and foundation 1.7.6.
package androidx.tv.foundation.lazy.list

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A horizontally scrolling list that composes only the visible items: foundation's LazyRow, which
 * also scrolls a newly focused item into view.
 */
@Composable
fun TvLazyRow(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    content: TvLazyListScope.() -> Unit,
) {
    LazyRow(
        modifier = modifier,
        contentPadding = contentPadding,
        horizontalArrangement = horizontalArrangement,
    ) {
        TvLazyListScopeImpl(this).content()
    }
}
