/*
 * Renders a TV library screen with three sections (watch history, saved movies and series, and
 * channels), switched from a left navigation column while the view model's flows are collected as
 * Compose state. Section, type filter and sort order survive recreation, and they are also packed
 * into a player origin, so returning from playback restores the section, the filter and each
 * list's scroll position. Several effects coordinate focus: after a favorite is removed or the
 * detail overlay closes, they wait two frames and then focus a chosen card or fall back to the
 * active section row. The ambient artwork follows the first item of the visible section.
 */
package com.dortanor.xtv.ui.myxtv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.tv.material3.Text
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.ui.LocalBackToTopNav
import com.dortanor.xtv.ui.components.XtvActionStyle
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.components.XtvContentActions
import com.dortanor.xtv.ui.components.XtvMenuAction
import com.dortanor.xtv.ui.components.XtvCatalogPosterMinWidth
import com.dortanor.xtv.ui.components.XtvEmptyPanel
import com.dortanor.xtv.ui.components.XtvLoadingState
import com.dortanor.xtv.ui.components.XtvNavigationRow
import com.dortanor.xtv.ui.components.XtvPill
import com.dortanor.xtv.ui.components.XtvSectionTitle
import com.dortanor.xtv.ui.components.XtvSkeletonKind
import com.dortanor.xtv.ui.components.XtvSymbol
import com.dortanor.xtv.ui.components.safeFocusRestorer
import com.dortanor.xtv.ui.home.HomeItem
import com.dortanor.xtv.ui.home.homeKey
import com.dortanor.xtv.ui.player.LocalPlayerOriginRecorder
import com.dortanor.xtv.ui.player.LocalPlayerReturnRestoration
import com.dortanor.xtv.ui.player.PlayerOrigin
import com.dortanor.xtv.ui.player.PlayerRestorationFocus
import com.dortanor.xtv.ui.player.playerAnchor
import com.dortanor.xtv.ui.player.rememberPlayerOrigin
import com.dortanor.xtv.ui.theme.LocalXtvAmbient
import com.dortanor.xtv.ui.theme.LocalXtvAmbientColorAnimation
import com.dortanor.xtv.ui.theme.XtvBackground
import com.dortanor.xtv.ui.theme.XtvControlTokens
import com.dortanor.xtv.ui.theme.XtvIsDark
import com.dortanor.xtv.ui.theme.XtvPrimary
import com.dortanor.xtv.ui.theme.XtvSurface
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvTextSecondary
import com.dortanor.xtv.ui.theme.XtvTypography
import com.dortanor.xtv.ui.theme.preferredAmbientArtwork

@Composable
fun MyXtvScreen(
    model: MyXtvViewModel = hiltViewModel(),
    onNavigate: (String) -> Unit = {},
) {
    val favoritesState = model.favorites.collectAsState()
    val favorites by favoritesState
    val favoritesLoaded by model.favoritesLoaded.collectAsState()
    val history by model.history.collectAsState()
    val historyLoading by model.historyLoading.collectAsState()
    val historyError by model.historyError.collectAsState()
    val recentState = model.recentChannels.collectAsState()
    val recent by recentState
    val detailState = model.selectedTitle.collectAsState()
    val detail by detailState
    val notice by model.notice.collectAsState()

    // Null means the user has not picked a section yet, and `section` shows "continue" meanwhile.
    // The default-section effect replaces null once data has loaded, and it never overrides a user
    // choice or a restored one.
    var sectionChoice by rememberSaveable { mutableStateOf<String?>(null) }
    // Holds "all", "movie" or "series", matching the filter pills and the values the restoration
    // effect accepts.
    var kind by rememberSaveable { mutableStateOf("all") }
    var alphabetical by rememberSaveable { mutableStateOf(false) }
    val originState = remember { mutableStateOf(Rect.Zero) }
    var origin by originState
    val detailCanDisappearState = remember { mutableStateOf(false) }
    var detailCanDisappear by detailCanDisappearState
    // Key of the title currently open in the detail overlay, kept so focus can return to its card
    // once the detail clears.
    var openedDetailKey by remember { mutableStateOf<String?>(null) }
    val sectionFocus = remember { FocusRequester() }
    // Card focus requesters looked up by key. A key with no requester leaves focus unchanged, and
    // the transfer and detail effects then fall back to sectionFocus.
    val cardFocus = remember { mutableMapOf<String, FocusRequester>() }
    // (source kind, removed key, card to focus afterwards)
    val transferState = remember { mutableStateOf<Triple<String, String, String?>?>(null) }
    var transfer by transferState
    val backToTop = LocalBackToTopNav.current
    val ambient = LocalXtvAmbient.current
    // Only "movie" and "series" count as saved titles and only "live" as channels. A favorite of
    // any other kind appears in neither list.
    val saved = favorites.filter { setOf("movie", "series").contains(it.kind) }
    val channels = favorites.filter { it.kind == "live" }
    val section = sectionChoice ?: "continue"
    val historyGrid = rememberLazyGridState()
    val savedGrid = rememberLazyGridState()
    val channelList = rememberLazyListState()
    // Example: kind "movie" sorted A-Z gives "movie|true". The restoration effect splits this
    // string on '|' to read both values back.
    val filterKey = "$kind|$alphabetical"

    // The opened key and the three scroll anchors are passed as lambdas, so they are read whenever
    // the origin invokes them instead of being captured at this composition.
    val playerOrigin = rememberPlayerOrigin(
        "MY_XTV",
        section,
        filterKey,
        { openedDetailKey },
        {
            mapOf(
                "continue" to historyGrid.playerAnchor(),
                "saved" to savedGrid.playerAnchor(),
                "channels" to channelList.playerAnchor(),
            )
        },
    )
    // Only restorations recorded for the "MY_XTV" surface apply here. Any other restoration leaves
    // this null, and every restoration effect returns at once.
    val restoredOrigin = LocalPlayerReturnRestoration.current?.takeIf { it.surface == "MY_XTV" }

    // Keyed on the restoration owner, so it runs once per restoration. An unknown section id falls
    // back to "continue". Example: "series|true" gives kind series with A-Z sorting, while "bogus"
    // gives "all" and false because there is no second part.
    LaunchedEffect(restoredOrigin?.owner) {
        val restoration = restoredOrigin ?: return@LaunchedEffect
        sectionChoice = restoration.categoryId?.takeIf { it in setOf("continue", "saved", "channels") } ?: "continue"
        val parts = restoration.filter.orEmpty().split('|')
        kind = parts.firstOrNull()?.takeIf { it in setOf("all", "movie", "series") } ?: "all"
        alphabetical = parts.getOrNull(1) == "true"
    }
    // Reruns as the loading flags change and scrolls only after history has finished loading and
    // favorites are loaded, so the lists hold their items first. Negative indexes or offsets are
    // clamped to 0. All three list states are scrolled, even for sections that are not shown.
    LaunchedEffect(restoredOrigin?.owner, historyLoading, favoritesLoaded) {
        val restoration = restoredOrigin ?: return@LaunchedEffect
        if (historyLoading || !favoritesLoaded) return@LaunchedEffect
        restoration.anchors["continue"]?.let { historyGrid.scrollToItem(it.index.coerceAtLeast(0), it.offset.coerceAtLeast(0)) }
        restoration.anchors["saved"]?.let { savedGrid.scrollToItem(it.index.coerceAtLeast(0), it.offset.coerceAtLeast(0)) }
        restoration.anchors["channels"]?.let { channelList.scrollToItem(it.index.coerceAtLeast(0), it.offset.coerceAtLeast(0)) }
    }
    // runCatching absorbs the exception Compose throws when a requester is not attached to any
    // node.
    PlayerRestorationFocus(restoredOrigin) { context -> context.focusKey?.let { key -> runCatching { cardFocus[key]?.requestFocus() } } }

    // Keyed on the head item of each list rather than the whole lists, so the artwork changes only
    // when the first visible item changes. In the channels section, saved channels take precedence
    // over recent ones, and a null result passes null to showArtwork.
    LaunchedEffect(
        section,
        history.firstOrNull()?.key,
        saved.firstOrNull()?.id,
        channels.firstOrNull()?.id,
        recent.firstOrNull()?.id,
    ) {
        val focusedMedia = when (section) {
            "continue" -> history.firstOrNull()?.media
            "saved" -> saved.firstOrNull()
            else -> channels.firstOrNull() ?: recent.firstOrNull()
        }
        ambient.showArtwork(focusedMedia?.let { preferredAmbientArtwork(it.backdrop, it.poster) })
    }
    LaunchedEffect(
        historyLoading,
        favoritesLoaded,
        history,
        saved,
        channels,
        recent,
    ) {
        // Priority goes history, then saved, then channels or recent, and "continue" when
        // everything is empty. The choice is made only once history is not loading and favorites
        // are loaded, so an early empty emission does not pick the wrong section.
        if (sectionChoice == null && !historyLoading && favoritesLoaded) {
            sectionChoice = when {
                history.isNotEmpty() -> "continue"
                saved.isNotEmpty() -> "saved"
                channels.isNotEmpty() || recent.isNotEmpty() -> "channels"
                else -> "continue"
            }
        }
    }
    // Filters by kind and then, if requested, sorts by lowercased title so case does not affect
    // order. Otherwise it keeps the order of the favorites flow.
    val entries = remember(kind, saved, alphabetical) {
        val base = saved.filter { kind == "all" || it.kind == kind }
        if (alphabetical) base.sortedBy { it.title.lowercase() } else base
    }
    // Waits for a removal recorded by changeFavorite. It checks favorites, or history when the
    // source is not "favorite", and reruns on each change until the removed key is gone and no
    // detail is open.
    LaunchedEffect(favorites, history, transfer, detail, openedDetailKey) {
        val pending = transfer ?: return@LaunchedEffect
        val present = if (pending.first == "favorite") {
            favorites.map { it.homeKey() }
        } else {
            history.map { it.key }
        }
        if (detail != null || openedDetailKey != null || pending.second in present) return@LaunchedEffect
        // Two frames let the lists recompose and lay out without the removed card before focus is
        // requested.
        withFrameNanos {}
        withFrameNanos {}
        // The condition holds only when a requester exists and requestFocus does not throw. A null
        // target, a missing requester or an exception all fall back to the section row.
        if (pending.third?.let { key -> runCatching { cardFocus[key]?.requestFocus() != null }.getOrDefault(false) } != true) {
            runCatching { sectionFocus.requestFocus() }
        }
        // Clearing transfer here ends the wait, so the next favorite change starts fresh.
        transfer = null
    }
    // An open detail only records its key. When detail clears and detailCanDisappear is false, the
    // key is simply dropped and focus is left alone.
    LaunchedEffect(detail) {
        if (detail != null) {
            openedDetailKey = detail?.homeKey()
            return@LaunchedEffect
        }
        val key = openedDetailKey ?: return@LaunchedEffect
        if (!detailCanDisappear) {
            openedDetailKey = null
            return@LaunchedEffect
        }
        withFrameNanos {}
        withFrameNanos {}
        // Still saved: return to its own card; removed: go to the card picked when it was removed.
        val card = if (favorites.any { it.homeKey() == key }) key else transfer?.third
        if (card?.let { runCatching { cardFocus[it]?.requestFocus() != null }.getOrDefault(false) } != true) {
            runCatching { sectionFocus.requestFocus() }
        }
        // Both the pending transfer and the opened key are cleared, so the transfer effect does
        // not move focus a second time.
        transfer = null
        openedDetailKey = null
    }
    LaunchedEffect(notice) {
        // A notice with this failure prefix drops the pending transfer, so the transfer effect
        // stops waiting for a removal.
        if (notice?.startsWith("No se pudo") == true) transfer = null
    }
    // Records the card to focus after a removal, then toggles the favorite (see the file-level
    // changeFavorite).
    fun changeFavorite(title: Title) = changeFavorite(section, entries, channels, model, transferState, title)
    // Disabled while a detail is open, which leaves Back to other handlers in that state.
    BackHandler(enabled = detail == null) { backToTop() }

    // Tints the base background toward the animated ambient color, by 18% in dark theme and 4.5%
    // in light theme.
    val canvas = lerp(
        XtvBackground,
        LocalXtvAmbientColorAnimation.current.value,
        if (XtvIsDark) 0.18f else 0.045f,
    )
    // Exposes this screen's player origin to descendant cards as LocalPlayerOriginRecorder.
    CompositionLocalProvider(LocalPlayerOriginRecorder provides playerOrigin) {
    Box(Modifier.fillMaxSize().background(canvas), contentAlignment = Alignment.TopStart) {
        Row(
            Modifier.fillMaxSize().padding(horizontal = XtvControlTokens.screenInset, vertical = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            Column(
                Modifier.width(184.dp).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("TU ESPACIO", color = XtvPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
                Text("Mi XTV", color = XtvTextPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold, style = XtvTypography.headlineMedium)
                Text("Tu lista, tus canales y tu progreso.", color = XtvTextSecondary, fontSize = 13.sp, lineHeight = 19.sp, modifier = Modifier.padding(bottom = 12.dp))
                // Only the selected row carries sectionFocus, so every sectionFocus.requestFocus()
                // lands on the active section's entry.
                XtvNavigationRow("Seguir viendo · ${history.size}", section == "continue", { sectionChoice = "continue" }, if (section == "continue") Modifier.focusRequester(sectionFocus) else Modifier)
                XtvNavigationRow("Mi lista · ${saved.size}", section == "saved", { sectionChoice = "saved" }, if (section == "saved") Modifier.focusRequester(sectionFocus) else Modifier)
                XtvNavigationRow("Canales · ${channels.size}", section == "channels", { sectionChoice = "channels" }, if (section == "channels") Modifier.focusRequester(sectionFocus) else Modifier)
                Spacer(Modifier.weight(1f))
                // Chooses the singular noun for exactly 1; 0 and 2 or more take the plural, e.g.
                // "0 títulos · 1 canal".
                Text(
                    "${saved.size} ${if (saved.size == 1) "título" else "títulos"} · ${channels.size} ${if (channels.size == 1) "canal" else "canales"}",
                    color = XtvTextSecondary,
                    fontSize = 12.sp,
                )
                Text("Mantén OK · Opciones", color = XtvTextSecondary, fontSize = 11.sp)
            }
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text(
                            when (section) { "continue" -> "Seguir viendo"; "saved" -> "Mi lista"; else -> "Tus canales" },
                            color = XtvTextPrimary,
                            fontSize = 25.sp,
                            fontWeight = FontWeight.SemiBold,
                            style = XtvTypography.headlineSmall,
                        )
                        if (section != "saved") Text(
                            when (section) { "continue" -> "Continúa desde tu último momento."; "saved" -> "Lo que guardaste para disfrutar después."; else -> "Favoritos y señales que has visto recientemente." },
                            color = XtvTextSecondary,
                            fontSize = 12.sp,
                        )
                    }
                    // Toggles the sort; the label names the current mode, not the one a press
                    // switches to.
                    if (section == "saved") XtvButton(
                        onClick = { alphabetical = !alphabetical },
                        style = XtvActionStyle.Quiet,
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                    ) { Text(if (alphabetical) "A-Z" else "Recientes") }
                }
                if (section == "continue") {
                    // The loading state appears only when there is nothing to show, so existing
                    // history stays visible during a refresh. The empty panel is suppressed while
                    // an error is present, and the error row below replaces it.
                    if (historyLoading && history.isEmpty()) {
                        XtvLoadingState("Recuperando tu progreso…", kind = XtvSkeletonKind.Landscape)
                    } else if (history.isEmpty() && historyError == null) {
                        XtvEmptyPanel(
                            "Tu próxima historia empieza aquí",
                            "Al reproducir una película o un episodio, guardaremos tu lugar para que puedas continuar.",
                            XtvSymbol.Continue,
                        ) { XtvButton(onClick = { onNavigate("home") }) { Text("Explorar") } }
                    }
                    // The error row can appear together with the grid, letting the user retry
                    // while keeping the items already loaded.
                    historyError?.let {
                        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(it, color = XtvTextSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f))
                            XtvButton(onClick = model::refreshHistory) { Text("Reintentar") }
                        }
                    }
                    if (history.isNotEmpty()) {
                        Text("Retoma desde donde lo dejaste", color = XtvTextSecondary, fontSize = 13.sp)
                        LazyVerticalGrid(GridCells.Adaptive(260.dp), modifier = Modifier.weight(1f).safeFocusRestorer(), state = historyGrid, contentPadding = PaddingValues(6.dp), verticalArrangement = Arrangement.spacedBy(20.dp), horizontalArrangement = Arrangement.spacedBy(22.dp)) {
                            // Items are keyed by history key, so scroll position and focus follow
                            // the items when the list changes.
                            items(history, key = { it.key }) { item ->
                                // Episodes are presented as their series.
                                val media = if (item.media.kind == "episode") item.media.copy(
                                    id = item.seriesId ?: item.media.id,
                                    kind = "series",
                                ) else item.media
                                XtvContentActions(
                                    title = media,
                                    onOpen = {
                                        detailCanDisappear = false
                                        model.openTitle(media)
                                    },
                                    onPlay = MyXtvResumeAction(item, playerOrigin, model),
                                    isFavorite = favorites.any { stored -> stored.homeKey() == media.homeKey() },
                                    onToggleFavorite = { model.toggleFavorite(media) },
                                    extraActions = listOf(
                                        XtvMenuAction("Quitar de Seguir viendo") {
                                            // The neighbour is recorded first, so the transfer effect
                                            // can move focus once the item leaves the history.
                                            val index = history.indexOfFirst { it.key == item.key }
                                            val neighbor = history.getOrNull(index + 1) ?: history.getOrNull(index - 1)
                                            transfer = Triple("history", item.key, neighbor?.key)
                                            model.hideProgress(item)
                                        },
                                    ),
                                    playLabel = "Reanudar",
                                ) { actionModifier, open -> MyXtvContinueCard(item, cardFocus, ambient)(actionModifier, open) }
                            }
                        }
                    }
                } else if (section == "saved") {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        listOf("all" to "Todo", "movie" to "Películas", "series" to "Series").forEach { option ->
                            XtvPill(option.second, kind == option.first, { kind = option.first })
                        }
                    }
                    if (entries.isEmpty()) {
                        // The title distinguishes an empty list from an empty result for the
                        // current type filter.
                        XtvEmptyPanel(
                            if (saved.isEmpty()) "Una lista que se parece a ti" else "Aún no hay títulos de este tipo",
                            "Guarda lo que quieras ver desde su ficha o manteniendo OK sobre una tarjeta. Siempre lo encontrarás aquí.",
                            XtvSymbol.Library,
                        ) { XtvButton(onClick = { if (kind != "all") kind = "all" else onNavigate("home") }) { Text("Explorar") } }
                    } else {
                        LazyVerticalGrid(GridCells.Adaptive(XtvCatalogPosterMinWidth), modifier = Modifier.weight(1f).safeFocusRestorer(), state = savedGrid, contentPadding = PaddingValues(6.dp), verticalArrangement = Arrangement.spacedBy(22.dp), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                            items(entries, key = { it.homeKey() }) { title ->
                                // Opening from the list records the origin and keeps the detail from
                                // disappearing.
                                PersonalCard(
                                    title,
                                    favorites,
                                    detail,
                                    model,
                                    { rect -> origin = rect; detailCanDisappear = false },
                                    ::changeFavorite,
                                    cardFocus.getOrPut(title.homeKey()) { FocusRequester() },
                                )
                            }
                        }
                    }
                } else if (channels.isEmpty() && recent.isEmpty()) {
                    XtvEmptyPanel(
                        "Tus canales, a un paso",
                        "Guarda tus señales favoritas desde LIVE. Los canales que veas también aparecerán aquí para volver más rápido.",
                        XtvSymbol.Channel,
                    ) { XtvButton(onClick = { onNavigate("live") }) { Text("Explorar") } }
                } else LazyColumn(Modifier.weight(1f), state = channelList, verticalArrangement = Arrangement.spacedBy(20.dp)) {
                    if (channels.isNotEmpty()) item {
                        FavoritesRailItem(channels, model, section, entries, cardFocus, favoritesState, detailState, originState, detailCanDisappearState, transferState)
                    }
                    if (recent.isNotEmpty()) item {
                        RecentRailItem(model, recentState, favoritesState, detailState, originState, detailCanDisappearState)
                    }
                }
            }
        }
        // Hidden while a detail is open. Both buttons move focus to the active section row before
        // calling the model.
        if (notice != null && detail == null) Row(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(18.dp)
                .background(XtvSurface, RoundedCornerShape(16.dp))
                .padding(horizontal = 20.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(notice ?: "", color = XtvTextPrimary, fontSize = 13.sp)
            if (model.canUndo) XtvButton(onClick = {
                sectionFocus.requestFocus()
                model.undo()
            }) { Text("Deshacer") }
            XtvButton(onClick = {
                sectionFocus.requestFocus()
                model.clearNotice()
            }, style = XtvActionStyle.Quiet) { Text("Cerrar") }
        }
        // Favorite changes from the detail overlay go through changeFavorite, which records a
        // neighbor for focus, only when detailCanDisappear is true. Otherwise they toggle directly
        // and no focus transfer is scheduled.
        XtvLibraryDetail(model, origin, { title ->
            if (detailCanDisappear) changeFavorite(title) else model.toggleFavorite(title)
        }, playerOrigin)
    }
    }
}

/*
 * Builds one horizontally scrolling rail of personal cards and offers small helpers that read or
 * write Compose state values. Every card receives its own title plus the full list, the playing
 * title, the view model, an origin callback, a favourite toggle and an optional focus requester.
 * capturePlayFavorite stores the launch origin before asking the model to play.
 */
// A titled row of personal cards; the section heading shows how many titles the row holds.
@Composable
internal fun PersonalChannelRail(
    title: String,
    channels: List<Title>,
    all: List<Title>,
    playing: Title?,
    model: MyXtvViewModel,
    origin: (Rect) -> Unit,
    favoriteToggle: (Title) -> Unit = model::toggleFavorite,
    focusRequesters: MutableMap<String, FocusRequester>? = null
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The count comes from channels, not all, so a rail of three titles shows "3" even when
        // all holds ten.
        XtvSectionTitle(title, count = channels.size.toString())
        LazyRow(
            modifier = Modifier.safeFocusRestorer(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            contentPadding = PaddingValues(6.dp)
        ) {
            // homeKey serves both as the lazy item key and as the focus-requester lookup, so each
            // card gets the requester stored under its own key, created on first use. A missing map
            // yields null. Keys must be unique within channels, since LazyRow rejects duplicate keys.
            items(channels, key = { it.homeKey() }) { t ->
                PersonalCard(
                    t,
                    all,
                    playing,
                    model,
                    origin,
                    favoriteToggle,
                    focusRequesters?.getOrPut(t.homeKey()) { FocusRequester() }
                )
            }
        }
    }
}

// Records where playback was started from, then plays the title from the favourites.
internal fun capturePlayFavorite(origin: PlayerOrigin, title: Title, model: MyXtvViewModel) {
    // The origin is captured first, so it is already stored when playback is requested.
    origin.capture(title.id, focusKey = title.homeKey())
    model.playFavorite(title)
}

/**
 * Reading State.value inside composition makes the calling composable recompose when that state
 * changes.
 */
internal fun readTitles(value: State<List<Title>>): List<Title> = value.value
private fun readFlag(value: State<Boolean>): Boolean = value.value
internal fun readHomeItems(value: State<List<HomeItem>>): List<HomeItem> = value.value
private fun readOtherFlag(value: State<Boolean>): Boolean = value.value
private fun readQuery(value: State<String>): String = value.value
internal fun readSelectedTitles(value: State<List<Title>>): List<Title> = value.value
internal fun readTitle(value: State<Title?>): Title? = value.value
private fun readSubtitle(value: State<String>): String = value.value
/**
 * Each setter only assigns the given value; any recomposition follows from the state itself.
 */
private fun setQuery(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setFilter(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setRect(state: MutableState<Rect>, value: Rect) {
    state.value = value
}

private fun setSection(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The value parameter is non-null, so this helper can never clear the state back to null.
 */
internal fun setTriple(state: MutableState<Triple<String, String, String?>?>, value: Triple<String, String, String?>) {
    state.value = value
}

// Chooses the card that should take focus after removal: the next visible item, or else the
// previous one. Example: in [A, B, C], removing C gives index 2, index 3 is missing, so B is chosen.
// A lone item gives null and focus goes to the section row. The transfer is recorded before
// toggling so the effect can see it.
internal fun changeFavorite(
    section: String,
    entries: List<Title>,
    channels: List<Title>,
    viewModel: MyXtvViewModel,
    transfer: MutableState<Triple<String, String, String?>?>,
    title: Title,
) {
    val key = title.homeKey()
    // Uses the filtered and sorted entries, so the neighbor matches what is on screen in the saved
    // grid.
    val visible = if (section == "channels") channels else entries
    val index = visible.indexOfFirst { it.homeKey() == key }
    val neighbor = if (index >= 0) visible.getOrNull(index + 1) ?: visible.getOrNull(index - 1) else null
    transfer.value = Triple("favorite", key, neighbor?.homeKey())
    viewModel.toggleFavorite(title)
}
