// Stand-in for androidx.tv (tv-material / tv-foundation), which the reachable registries do not
// serve; it hands the work on to Compose material3 1.3.1 and foundation 1.7.6.
package androidx.tv.foundation.lazy.list

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable

/** Receiver of a TV lazy list's content; each call adds items to the underlying LazyListScope. */
interface TvLazyListScope {
    /** Adds [count] items, built by [itemContent] from their index. */
    fun items(
        count: Int,
        key: ((index: Int) -> Any)? = null,
        contentType: (index: Int) -> Any? = { null },
        itemContent: @Composable TvLazyListItemScope.(index: Int) -> Unit,
    )
}

/** Receiver of one item's content in a TV lazy list. */
interface TvLazyListItemScope

/** Adds one item for each element of [items], keyed by [key] when given. */
fun <T> TvLazyListScope.items(
    items: List<T>,
    key: ((item: T) -> Any)? = null,
    itemContent: @Composable TvLazyListItemScope.(item: T) -> Unit,
) = items(
    count = items.size,
    key = key?.let { itemKey -> { index: Int -> itemKey(items[index]) } },
    itemContent = { index -> itemContent(items[index]) },
)

/** Hands each call on to foundation's [LazyListScope]. */
internal class TvLazyListScopeImpl(private val scope: LazyListScope) : TvLazyListScope {
    override fun items(
        count: Int,
        key: ((index: Int) -> Any)?,
        contentType: (index: Int) -> Any?,
        itemContent: @Composable TvLazyListItemScope.(index: Int) -> Unit,
    ) {
        scope.items(count = count, key = key, contentType = contentType) { index ->
            TvLazyListItemScopeImpl.itemContent(index)
        }
    }
}

private object TvLazyListItemScopeImpl : TvLazyListItemScope
