package com.dortanor.xtv.ui.search

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.tv.material3.Text
import com.dortanor.xtv.ui.LocalBackToTopNav
import com.dortanor.xtv.ui.components.XtvActionStyle
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.components.XtvCatalogPosterCard
import com.dortanor.xtv.ui.components.XtvCatalogPosterMinWidth
import com.dortanor.xtv.ui.components.XtvContentActions
import com.dortanor.xtv.ui.components.XtvEmptyPanel
import com.dortanor.xtv.ui.components.XtvLoadingState
import com.dortanor.xtv.ui.components.XtvPill
import com.dortanor.xtv.ui.components.XtvSymbol
import com.dortanor.xtv.ui.components.safeFocusRestorer
import com.dortanor.xtv.ui.home.homeKey
import com.dortanor.xtv.ui.myxtv.MyXtvViewModel
import com.dortanor.xtv.ui.myxtv.XtvLibraryDetail
import com.dortanor.xtv.ui.player.LocalPlayerReturnRestoration
import com.dortanor.xtv.ui.player.PlayerRestorationFocus
import com.dortanor.xtv.ui.player.playerAnchor
import com.dortanor.xtv.ui.player.rememberPlayerOrigin
import com.dortanor.xtv.ui.theme.LocalXtvAmbient
import com.dortanor.xtv.ui.theme.LocalXtvAmbientColorAnimation
import com.dortanor.xtv.ui.theme.XtvControlTokens
import com.dortanor.xtv.ui.theme.xtvBackground
import com.dortanor.xtv.ui.theme.xtvFocusBorder
import com.dortanor.xtv.ui.theme.xtvIsDark
import com.dortanor.xtv.ui.theme.xtvSurface
import com.dortanor.xtv.ui.theme.xtvTextPrimary
import com.dortanor.xtv.ui.theme.xtvTextSecondary
import java.util.Locale

/**
 * Search screen state comes from two view models: SearchViewModel owns the query and results, and
 * MyXtvViewModel owns favorites, the selected title, notices and the open and play actions; the
 * text field and model.query are kept in step through changeQuery.
 */
@Composable fun SearchScreen(
    model: SearchViewModel = hiltViewModel()
) {
    val myXtvModel: MyXtvViewModel = hiltViewModel()
    val query by model.query.collectAsState()
    // rememberTextFieldState only uses query as the starting text, so later changes to the model
    // do not reach the field; that is why changeQuery edits this state directly.
    val textFieldState = rememberTextFieldState(query)
    val results by model.searchResults.collectAsState()
    val completed by model.completedQuery.collectAsState()
    val searching by model.isSearching.collectAsState()
    val message by model.searchMessage.collectAsState()
    val favorites by myXtvModel.favorites.collectAsState()
    val selected by myXtvModel.selectedTitle.collectAsState()
    val notice by myXtvModel.notice.collectAsState()
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    val queryFocus = remember { FocusRequester() }
    // Requesters for the recent-search chips, keyed by the search text; getOrPut adds one the
    // first time a chip is composed and entries are never removed.
    val itemFocus = remember { mutableMapOf<String, FocusRequester>() }
    // The store is rebuilt only if context changes; recentSearches is read once here and
    // afterwards replaced by the lists the store returns.
    val recentStore = remember(context) { RecentSearchStore(context) }
    var recentSearches by remember { mutableStateOf(recentStore.read()) }
    // The scope is saved by enum name so it survives recreation; first() below needs the name to
    // match an entry, which is why the restoration effect falls back to ALL for unknown ids.
    var selectedScopeName by rememberSaveable { mutableStateOf(SearchScope.ALL.name) }
    val scope = SearchScope.entries.first { it.name == selectedScopeName }
    // Bounds of the last focused result card, reported by onFocusedBounds and handed to
    // XtvLibraryDetail.
    var detailBounds by remember { mutableStateOf(Rect.Zero) }
    var queryFocused by remember { mutableStateOf(false) }
    // One-shot request to move focus into the results; set by submitting or picking a recent
    // search, cleared once focus lands, once a finished search has nothing to show, or when the
    // user goes back to the input.
    var focusResultsAfterSearch by remember { mutableStateOf(false) }
    // Results only count once they belong to the query currently typed.
    val queryResults = if (completed == query) results else emptyList()
    // Recomputed only when queryResults or the scope change; e.g. with "ab" typed and completed
    // still "a", queryResults is empty, so visible is empty and no grid is drawn.
    val visible = remember(queryResults, scope) { scope.filter(queryResults) }
    val ambient = LocalXtvAmbient.current
    val backToTop = LocalBackToTopNav.current
    val resultsState = rememberLazyGridState()
    // Counter passed to XtvSearchInput; the X button and "Editar búsqueda" each increment it so
    // the input sees a new value on every press.
    var focusQueryRequest by remember { mutableIntStateOf(0) }
    // One requester per scope pill, so the post-search effect can focus the pill of the current
    // scope.
    val scopeFocus = remember {
        SearchScope.entries.associateWith { FocusRequester() }
    }
    // Key of the last played title, saved across recreation and read lazily by the player origin.
    var restoreToken by rememberSaveable { mutableStateOf<String?>(null) }
    // The origin stores surface "SEARCH", the scope name, the query, the token and a "catalog"
    // anchor with the grid scroll position; the effects below read categoryId back as a scope
    // name, filter as the query and the same "catalog" key, so these must stay aligned.
    val playerOrigin = rememberPlayerOrigin(
        "SEARCH",
        selectedScopeName,
        query,
        { restoreToken },
        {
            mapOf(
                "catalog" to resultsState.playerAnchor()
            )
        }
    )
    // Only restorations tagged "SEARCH" apply; any other surface gives null, and every restore
    // step below does nothing.
    val restoration = LocalPlayerReturnRestoration.current
        ?.takeIf { it.surface == "SEARCH" }
    // Requesters for result cards keyed by homeKey, used both for focus after player return and
    // for focusing the first result; entries persist after cards leave the grid.
    val itemRestoreFocus = remember { mutableMapOf<String, FocusRequester>() }
    // Runs once per restoration owner: restores the scope, with a null or unknown id falling back
    // to ALL, and the query, with a null filter becoming empty.
    LaunchedEffect(restoration?.owner) {
        restoration?.let {
            selectedScopeName = it.categoryId?.takeIf { id ->
                SearchScope.entries.any { searchScope -> searchScope.name == id }
            } ?: SearchScope.ALL.name
            changeQuery(textFieldState, model, it.filter.orEmpty())
        }
    }
    // Keyed on completed and the list size so scrolling waits until results for the restored query
    // exist. The anchor key is matched by homeKey or raw id; otherwise the saved index is clamped,
    // e.g. index 40 with 12 visible results scrolls to 11.
    LaunchedEffect(restoration?.owner, completed, visible.size) {
        val anchor = restoration?.anchors?.get("catalog")
        if (anchor != null && completed == restoration?.filter && visible.isNotEmpty()) {
            val index = visible.indexOfFirst { it.homeKey() == anchor.key || it.id == anchor.key }
                .takeIf { it >= 0 }
                ?: anchor.index.coerceIn(0, visible.lastIndex)
            resultsState.scrollToItem(index, anchor.offset)
        }
    }
    // runCatching covers a requester not yet attached to a card; a key with no requester does
    // nothing.
    PlayerRestorationFocus(restoration) { context ->
        context.focusKey?.let { key ->
            runCatching { itemRestoreFocus[key]?.requestFocus() }
        }
    }
    // The first visible key is part of the keys so the effect restarts whenever the result set
    // changes.
    LaunchedEffect(
        focusResultsAfterSearch,
        completed,
        query,
        searching,
        selectedScopeName,
        visible.firstOrNull()?.homeKey()
    ) {
        if (!focusResultsAfterSearch) return@LaunchedEffect
        // While the search is running, stale or empty, focus goes to the current scope pill for
        // queries of two or more characters; the flag is cleared only when a finished search for
        // this query came back empty, so otherwise the effect retries when results arrive.
        if (searching || completed != query || visible.isEmpty()) {
            if (query.trim().length >= 2) {
                runCatching { scopeFocus.getValue(scope).requestFocus() }
                if (!searching && completed == query) focusResultsAfterSearch = false
            }
            return@LaunchedEffect
        }
        // Scrolling to the top makes sure the first card is composed and can take focus.
        resultsState.scrollToItem(0, 0)
        // Wait two frames so the first result is laid out before focusing it.
        withFrameNanos { }
        withFrameNanos { }
        // moved is true only if a requester existed and requestFocus did not throw; otherwise the
        // flag stays set and the effect tries again on its next key change.
        val moved = runCatching {
            itemRestoreFocus[visible.first().homeKey()]?.requestFocus()
        }.getOrNull() != null
        if (moved) focusResultsAfterSearch = false
    }
    // Hides the keyboard; a query of two or more trimmed characters is saved to recents and arms
    // the focus effect, while a shorter one moves focus to the first recent chip if any. Also
    // called when Down is pressed on a scope pill.
    fun submitSearch() {
        keyboard?.hide()
        if (query.trim().length >= 2) {
            recentSearches = recentStore.remember(query)
            focusResultsAfterSearch = true
        } else {
            recentSearches.firstOrNull()?.let { runCatching { itemFocus[it]?.requestFocus() } }
        }
    }
    // Saves the query when a title is opened or played from the results.
    fun rememberQuery() {
        recentSearches = recentStore.remember(query)
    }
    // Focus moves to the input before the text is cleared, so it sits on an element that stays
    // when the results section leaves the layout.
    fun clearSearchSession() {
        queryFocus.requestFocus()
        keyboard?.hide()
        changeQuery(textFieldState, model, "")
    }
    // The two handlers are exclusive on whether the query is empty, and both are off while a title
    // is selected: Back first clears the query, then a second Back goes to backToTop.
    BackHandler(enabled = selected == null && query.isNotEmpty(), onBack = ::clearSearchSession)
    BackHandler(enabled = selected == null && query.isEmpty(), onBack = backToTop)

    val ambientColor = LocalXtvAmbientColorAnimation.current
    // Background tinted toward the ambient color: 16% in dark theme, 4% in light.
    val cBg = lerp(
        xtvBackground,
        ambientColor.value,
        if (xtvIsDark) 0.16f else 0.04f
    )
    Box(Modifier
        .fillMaxSize()
        .background(cBg)) {
    // Only the short-query layout scrolls as a column; in the results layout the grid takes
    // weight(1f) and scrolls itself, since a lazy grid inside a vertical scroll of the same
    // direction would be measured with unbounded height.
    Column(Modifier
        .fillMaxSize()
        .then(if (query.trim().length < 2) Modifier.verticalScroll(rememberScrollState()) else Modifier)
        .padding(horizontal = XtvControlTokens.screenInset, vertical = 24.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        if (query.trim().length < 2) {
            Text("Buscar", color = xtvTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        }
        Row(modifier = Modifier
            .fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // Focused input gets a 2dp focus-colored border, otherwise a 1dp border at 24% alpha.
            val borderColor = if (queryFocused) xtvFocusBorder else xtvTextSecondary.copy(alpha = 0.24f)
            Row(modifier = Modifier
                .weight(1f)
                .background(xtvSurface, RoundedCornerShape(14.dp))
                .border(if (queryFocused) 2.dp else 1.dp, borderColor, RoundedCornerShape(14.dp))
                .padding(horizontal = 18.dp, vertical = 16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                XtvSymbol(XtvSymbol.Search, Modifier.size(22.dp))
                // The focus callback cancels any pending move into the results once the user comes
                // back to the input.
                XtvSearchInput(textFieldState, model::updateQuery, queryFocus, focusQueryRequest, ::submitSearch, ::submitSearch, { focused -> queryFocused = focused; if (focused) focusResultsAfterSearch = false }, Modifier.weight(1f))
            }
            // Clearing also cancels pending result focus and bumps focusQueryRequest to send the
            // input a new request.
            if (query.isNotEmpty()) XtvButton(onClick = { focusResultsAfterSearch = false; changeQuery(textFieldState, model, "") ; focusQueryRequest++ }, style = XtvActionStyle.Quiet) { Text("X") }
        }
        if (query.trim().length >= 2) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Each pill counts over queryResults rather than visible, so every scope shows its
                // own total; counts are hidden while searching.
                SearchScope.entries.forEach { item ->
                    val count = item.filter(queryResults).size
                    XtvPill(
                        label = item.label + if (!searching) " \u00b7 $count" else "",
                        selected = scope == item,
                        onClick = { selectedScopeName = item.name },
                        modifier = Modifier.focusRequester(scopeFocus.getValue(item)).onPreviewKeyEvent { event ->
                            when {
                                // Down goes toward the results through submitSearch only while
                                // searching or when results exist; otherwise false leaves the key
                                // to default focus handling. Up returns to the input. Both consume
                                // the event.
                                event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown && (searching || visible.isNotEmpty()) -> {
                                    submitSearch(); true
                                }
                                event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp -> {
                                    queryFocus.requestFocus(); true
                                }
                                else -> false
                            }
                        }
                    )
                }
            }
            // The error row with a retry button is shown above whichever state follows.
            message?.let { errorText ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(errorText, modifier = Modifier.weight(1f), color = xtvTextSecondary, fontSize = 12.sp)
                    XtvButton(model::retry) { Text("Reintentar") }
                }
            }
            // Order of states: loading, then the grid, then the error panel when there is a
            // message and no results, then the empty panel.
            if (searching) {
                XtvLoadingState("Buscando en el cat\u00e1logo…")
            } else if (visible.isNotEmpty()) {
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(XtvCatalogPosterMinWidth),
                    modifier = Modifier.weight(1f).safeFocusRestorer(),
                    state = resultsState,
                    contentPadding = PaddingValues(6.dp),
                    verticalArrangement = Arrangement.spacedBy(22.dp),
                    horizontalArrangement = Arrangement.spacedBy(20.dp)
                ) {
                    // Items are keyed by homeKey so keys match itemRestoreFocus, the first-result
                    // focus and the restoration anchor.
                    items(visible, key = { it.homeKey() }) { title ->
                        XtvContentActions(
                            title = title,
                            onOpen = {
                                rememberQuery()
                                myXtvModel.openTitle(title)
                            },
                            onPlay = {
                                restoreToken = title.homeKey()
                                rememberQuery()
                                myXtvModel.playFavorite(title, "SEARCH")
                            },
                            isFavorite = favorites.any { item -> item.homeKey() == title.homeKey() },
                            onToggleFavorite = { myXtvModel.toggleFavorite(title) },
                        ) { actionModifier, open ->
                            XtvCatalogPosterCard(
                                title = title,
                                selected = selected?.let { it.homeKey() } == title.homeKey(),
                                onClick = open,
                                modifier = actionModifier.focusRequester(itemRestoreFocus.getOrPut(title.homeKey()) { FocusRequester() }),
                                onFocusedBounds = { bounds -> detailBounds = bounds },
                            )
                        }
                    }
                }
            } else if (message != null && queryResults.isEmpty()) {
                XtvEmptyPanel(
                    "No pudimos completar la b\u00fasqueda",
                    "Reintenta para volver a consultar el cat\u00e1logo.",
                    XtvSymbol.Search
                )
            } else {
                // Non-empty queryResults here means the scope filtered everything out, so the
                // title names the scope and a button offers switching back to ALL.
                XtvEmptyPanel(
                    if (queryResults.isNotEmpty()) "Sin resultados en ${scope.label.lowercase(Locale.ROOT)}" else "No encontramos ese t\u00edtulo",
                    "Prueba con una parte del nombre o revisa c\u00f3mo est\u00e1 escrito.",
                    XtvSymbol.Search
                ) {
                    if (scope != SearchScope.ALL) XtvButton({ selectedScopeName = SearchScope.ALL.name }) { Text("Buscar en todo") }
                    XtvButton({ focusQueryRequest++ }, style = XtvActionStyle.Primary) { Text("Editar b\u00fasqueda") }
                }
            }
        } else {
            // Short-query state: picking a recent chip sets the query and arms the focus effect so
            // results take focus once they arrive.
            if (recentSearches.isNotEmpty()) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text("Búsquedas recientes", modifier = Modifier.weight(1f), color = xtvTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    // Focus moves to the input before the list is emptied, because this button
                    // leaves the layout with it.
                    XtvButton({
                        queryFocus.requestFocus()
                        recentStore.clear()
                        recentSearches = emptyList()
                    }, style = XtvActionStyle.Quiet) { Text("Borrar") }
                }
                LazyRow(contentPadding = PaddingValues(4.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    items(recentSearches, key = { it }) { recent ->
                        XtvButton(onClick = { changeQuery(textFieldState, model, recent) ; focusResultsAfterSearch = true }, modifier = Modifier.focusRequester(itemFocus.getOrPut(recent) { FocusRequester() })) { Text(recent) }
                    }
                }
            }
            Text("Escribe al menos dos letras para buscar películas, series o canales.", color = xtvTextSecondary, fontSize = 13.sp)
        }
    }
    // Notices show only while no title is selected; "Aceptar" returns focus to the input and
    // clears the notice.
    notice?.let { message ->
        if (selected == null) Row(modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp).widthIn(max = 620.dp).background(xtvSurface, RoundedCornerShape(14.dp)).padding(horizontal = 18.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(message, modifier = Modifier.weight(1f), color = xtvTextPrimary, fontSize = 12.sp)
            XtvButton({ queryFocus.requestFocus(); myXtvModel.clearNotice() }, style = XtvActionStyle.Quiet) { Text("Aceptar") }
        }
    }
    // Drawn last in the Box so the detail sits above the screen, using the bounds of the last
    // focused card.
    XtvLibraryDetail(myXtvModel, detailBounds, origin = playerOrigin, source = "SEARCH")
    }
    }

// The field is rewritten only when its text differs, replacing everything and putting the cursor
// at the end; skipping equal text keeps the user's cursor. The model is always updated.
internal fun changeQuery(state: TextFieldState, searchModel: SearchViewModel, value: String) {
    if (state.text.toString() != value) {
        state.edit {
            replace(0, length, value)
            selection = TextRange(length)
        }
    }
    searchModel.updateQuery(value)
}
