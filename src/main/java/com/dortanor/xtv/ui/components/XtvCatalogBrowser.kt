/*
 * Lays out a catalog browser screen: a header with the title and the name of the current
 * selection, a header control, an optional search field, and a row with an optional category panel
 * beside the caller's content. The caller owns the selection. Every choice goes out through
 * onSelect and comes back as selectedId. browseAll decides whether the panel is shown. restoreAll
 * and hadSearch mark moments when focus should go back to the header control. A LaunchedEffect
 * does the scrolling and focus moves, waiting frames so freshly composed nodes exist before they
 * are targeted.
 */
package com.dortanor.xtv.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

import com.dortanor.xtv.data.network.CategoryDto
import com.dortanor.xtv.ui.theme.XtvBackground
import com.dortanor.xtv.ui.theme.XtvSurface
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvTextSecondary
import com.dortanor.xtv.ui.theme.XtvTypography

/**
 * Navegador de catálogo: cabecera con el título y la selección actual, fila
 * de plataformas (o botón de categorías), campo de búsqueda opcional y, a la
 * derecha de un panel de categorías desplegable, el contenido.
 */
@Composable
fun XtvCatalogBrowser(
    title: String,
    platforms: List<CategoryDto>,
    categories: List<CategoryDto>,
    selectedId: String?,
    onSelect: (String?) -> Unit,
    modifier: Modifier = Modifier,
    onSearch: (() -> Unit)? = null,
    searchField: (@Composable () -> Unit)? = null,
    content: @Composable (Modifier) -> Unit,
) {
    // Vista única con paneles estables: el panel de categorías aparece y
    // desaparece sin reemplazar el resto del árbol.
    val browseAll = rememberSaveable { mutableStateOf(false) }
    // Not saveable, unlike browseAll. The back handler sets it, and it is cleared only after focus
    // actually lands on allFocus, so a failed attempt is retried on a later run of the effect.
    val restoreAll = remember { mutableStateOf(false) }
    val platformScroll = rememberLazyListState()
    val categoryScroll = rememberLazyListState()
    // allFocus goes on whichever header control is composed: the platform row or the categories
    // button. categoryFocus goes on the first pill of the panel.
    val allFocus = remember { FocusRequester() }
    val categoryFocus = remember { FocusRequester() }

    // Only active while the panel is open and no search field is shown. In that case back closes
    // the panel and asks for focus to return to the header control.
    BackHandler(enabled = browseAll.value && searchField == null) {
        restoreAll.value = true
        browseAll.value = false
    }

    // Al abrir el panel de categorías se lleva su lista al inicio y se enfoca;
    // al cerrarlo o al terminar una búsqueda se vuelve al inicio de la fila de
    // plataformas y se devuelve el foco al control principal.
    val hadSearch = remember { mutableStateOf(false) }
    // Re-runs when the panel opens or closes, or when a search field appears or disappears. The
    // first frame wait lets the layout built from the new state settle before any scrolling.
    LaunchedEffect(browseAll.value, searchField != null) {
        withFrameNanos {}
        if (searchField == null) {
            if (browseAll.value) {
                categoryScroll.scrollToItem(0)
                // Two more frames let the item at index 0 compose and attach its FocusRequester.
                // Any exception from requestFocus is absorbed by runCatching, so the effect never
                // crashes.
                withFrameNanos {}
                withFrameNanos {}
                runCatching { categoryFocus.requestFocus() }
            } else if (restoreAll.value || hadSearch.value) {
                if (platforms.isNotEmpty()) platformScroll.scrollToItem(0)
                withFrameNanos {}
                withFrameNanos {}
                // A thrown exception counts as false, which leaves restoreAll set for the next
                // run.
                if (runCatching { allFocus.requestFocus() }.isSuccess) {
                    restoreAll.value = false
                }
            }
        }
        // Recorded after the branch so the next run can tell that a search has just ended. While a
        // search field is present, nothing is scrolled or focused here.
        hadSearch.value = searchField != null
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(XtvBackground.copy(alpha = 0.88f))
            .padding(horizontal = 28.dp, vertical = 12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                color = XtvTextPrimary,
                style = XtvTypography.titleLarge,
            )
            // Platforms are checked before categories. If no entry in either list has the id, the
            // fixed fallback label is shown.
            val selectedName = platforms.firstOrNull { it.id == selectedId }?.name
                ?: categories.firstOrNull { it.id == selectedId }?.name
                ?: "Todo el catálogo"
            Text(
                text = selectedName,
                color = XtvTextSecondary,
                style = XtvTypography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = 320.dp),
            )
        }
        Spacer(Modifier.height(6.dp))

        // Only one of the two header controls is composed, and both carry allFocus, so focus
        // restoring works in either layout.
        if (platforms.isNotEmpty()) {
            XtvPlatformCategoryRow(
                categories = platforms,
                selectedId = selectedId,
                onSelect = { browseAll.value = false; onSelect(it) },
                onAll = { browseAll.value = true; onSelect(null) },
                allSelected = selectedId == null,
                modifier = Modifier.focusRequester(allFocus),
                state = platformScroll,
            )
        } else {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                XtvButton(
                    onClick = { browseAll.value = !browseAll.value; if (browseAll.value) onSelect(null) },
                    style = XtvActionStyle.Secondary,
                    selected = browseAll.value,
                    size = XtvActionSize.Standard,
                    modifier = Modifier.focusRequester(allFocus),
                ) { Text(if (browseAll.value) "Ocultar categorías" else "Categorías") }
                if (onSearch != null) {
                    XtvButton(onClick = onSearch, style = XtvActionStyle.Quiet) { Text("🔍") }
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        // El campo de búsqueda, si lo hay, va entre la cabecera y el contenido.
        if (searchField != null) {
            searchField()
            Spacer(Modifier.height(10.dp))
        }
        // weight(1f) gives this row all the column height left after the header, the controls and
        // the optional search field.
        Row(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(22.dp),
            verticalAlignment = Alignment.Top,
        ) {
            if (browseAll.value) {
                // Against the content's weight of 1, the panel gets 0.27/1.27, about 21% of the
                // row width once the 22 dp spacing is taken out.
                Column(
                    modifier = Modifier
                        .weight(0.27f)
                        .fillMaxHeight()
                        .background(XtvSurface.copy(alpha = 0.55f), RoundedCornerShape(14.dp))
                        .padding(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("Categorías", color = XtvTextSecondary, style = XtvTypography.labelLarge)
                    Spacer(Modifier.height(10.dp))
                    // Fixed string keys and category ids give items stable identities, so the
                    // shared categoryScroll state follows items rather than positions.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().focusGroup().safeFocusRestorer(),
                        state = categoryScroll,
                        verticalArrangement = Arrangement.spacedBy(7.dp),
                        contentPadding = PaddingValues(bottom = 16.dp),
                    ) {
                        // When searching is possible, the "Buscar" pill is the first item and
                        // receives the panel's initial focus.
                        if (onSearch != null) {
                            item(key = "__search__") {
                                XtvPill(
                                    label = "Buscar",
                                    selected = false,
                                    onClick = onSearch,
                                    modifier = Modifier.fillMaxWidth().focusRequester(categoryFocus),
                                )
                            }
                        }
                        item(key = "__all__") {
                            XtvPill(
                                label = "Todas",
                                selected = selectedId == null,
                                onClick = { onSelect(null) },
                                modifier = Modifier.then(if (onSearch == null) Modifier.fillMaxWidth().focusRequester(categoryFocus) else Modifier.fillMaxWidth()),
                            )
                        }
                        items(categories, key = { it.id }) { category ->
                            val label = category.name.substringBefore(" | ").trim()
                            XtvPill(
                                label = label,
                                selected = selectedId == category.id,
                                onClick = { onSelect(category.id) },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
            }
            // The content takes whatever width the panel leaves, which is the full row when the
            // panel is hidden.
            content(Modifier.weight(1f).fillMaxHeight())
        }
    }
}
