/*
 * The live TV screen ("En Vivo"). It collects the EpgViewModel state and the paged channel list,
 * keeps the screen-side holders (focused zone, open parent category, last channel, inline search
 * flags, channel options) and hands them to EpgScreenContent, which draws the three columns.
 * Home requests are forwarded to the view model once, the screen marks the view model active while
 * it is shown, and live playback is left when the screen goes away. Over the content it shows the
 * adult PIN dialog, the event information dialog, the event filter dialog and the full guide.
 */
package com.dortanor.xtv.ui.epg

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dortanor.xtv.ui.components.XtvActionStyle
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.theme.xtvSurface
import com.dortanor.xtv.ui.theme.xtvTextPrimary
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.paging.LoadState
import androidx.paging.compose.collectAsLazyPagingItems
import com.dortanor.xtv.data.orderedLiveCategories
import com.dortanor.xtv.data.sportCopy
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.ui.home.HomeEventRequest
import com.dortanor.xtv.ui.home.HomeLiveRequest

/**
 * Both view models come from Hilt by default. The screen keeps no catalog data of its own: it
 * reads every view model flow as Compose state and recomputes menu rows, offsets and labels from
 * them on each recomposition.
 */
@Composable
fun EpgScreen(
    onBack: () -> Unit,
    pendingLiveRequest: HomeLiveRequest? = null,
    pendingEventRequest: HomeEventRequest? = null,
    viewModel: EpgViewModel = hiltViewModel(),
    favoritesModel: LiveFavoritesViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    // The coordinator is looked up with the application context and is fetched again only if the
    // local context changes.
    val coordinator = remember(context) { PlaybackCoordinator.getInstance(context.applicationContext) }

    val categories by viewModel.categories.collectAsState()
    val selectedCategoryId by viewModel.selectedCategoryId.collectAsState()
    val focusedChannel by viewModel.focusedChannel.collectAsState()
    val focusedEpg by viewModel.focusedEpg.collectAsState()
    val epgLoading by viewModel.epgLoading.collectAsState()
    val epgError by viewModel.epgError.collectAsState()
    val previewingChannelId by viewModel.previewingChannelId.collectAsState()
    val playingChannelId by viewModel.playingChannelId.collectAsState()
    val playbackMode by viewModel.playbackMode.collectAsState()
    val adultPinVisible by viewModel.adultPinDialogVisible.collectAsState()
    val adultUnlockLoading by viewModel.adultUnlockLoading.collectAsState()
    val adultUnlockError by viewModel.adultUnlockError.collectAsState()
    val eventRows by viewModel.experienceRows.collectAsState()
    val experiencePage by viewModel.experiencePage.collectAsState()
    val serverNow by viewModel.serverNow.collectAsState()
    val eventSources by viewModel.eventSources.collectAsState()
    val eventFilter by viewModel.selectedEventFilter.collectAsState()
    val r02Available by viewModel.r02Available.collectAsState()
    val channelSearch by viewModel.channelSearch.collectAsState()
    val homeTargetChannelId by viewModel.homeTargetChannelId.collectAsState()
    val guideEpg by viewModel.guideEpg.collectAsState()
    val guideEpgFailures by viewModel.guideEpgFailures.collectAsState()
    val favoriteIds by favoritesModel.channelIds.collectAsState()
    val favoritesNotice by favoritesModel.notice.collectAsState()
    // The paged channels feed the channel column, the full guide and the focus effects below;
    // their itemCount and loadState are read anew on every recomposition.
    val channels = viewModel.pagedChannels.collectAsLazyPagingItems()

    // Each request is handed over once per value; the view model also drops repeats by request id.
    LaunchedEffect(pendingLiveRequest) {
        pendingLiveRequest?.let { viewModel.onIntent(EpgUiIntent.HomeRequest(it)) }
    }
    LaunchedEffect(pendingEventRequest) {
        pendingEventRequest?.let { viewModel.receiveHomeEvent(it) }
    }
    // The view model's clock and refresh loops run only while the screen is shown.
    DisposableEffect(viewModel) {
        viewModel.setUiActive(true)
        onDispose { viewModel.setUiActive(false) }
    }
    // Leaving the screen ends live playback if it is still in the live domain.
    DisposableEffect(coordinator) { EpgScreenLiveDisposable(coordinator) }

    val scope = rememberCoroutineScope()
    val categoriesScroll = rememberLazyListState()
    val channelsScroll = rememberLazyListState()
    // The focus requesters are created here and handed to EpgScreenContent, so the effects below
    // can move focus into its columns.
    val filterTarget = remember { FocusRequester() }
    val categoryTarget = remember { FocusRequester() }
    val channelTarget = remember { FocusRequester() }
    val searchTarget = remember { FocusRequester() }
    val firstSearchResult = remember { FocusRequester() }
    val infoTarget = remember { FocusRequester() }

    // Current focus column as a plain string. The effects below compare it to "channels", and it
    // starts at "categories" to match the focus request made on the first frame.
    val zone = remember { mutableStateOf("categories") }
    val inlineSearch = remember { mutableStateOf(false) }
    val openParentId = remember { mutableStateOf<String?>(null) }
    val lastChannel = remember { mutableStateOf<String?>(null) }
    // Cleared once the search focus effect has acted, or when back closes inline search.
    val pendingSearchFocus = remember { mutableStateOf(false) }
    val searchKeyboard = remember { mutableIntStateOf(0) }
    // The query that was submitted. The search focus effect waits until the view model's
    // channelSearch equals it, so focus does not jump on a result list left over from an earlier
    // query.
    val submittedSearch = remember { mutableStateOf("") }
    val options = remember { mutableStateOf<LiveOptions?>(null) }
    // A plain map rather than state: writing row bounds never triggers a recomposition, and
    // remember keeps it across recompositions.
    val rowBounds = remember { mutableMapOf<String, Rect>() }
    // The field starts from the view model's current query and then keeps its own text; back
    // clears both the field and the view model.
    val searchText = rememberTextFieldState(channelSearch)
    var showEventFilters by remember { mutableStateOf(false) }
    var showGuide by remember { mutableStateOf(false) }

    // No selected category means the list of all channels.
    val categoryId = selectedCategoryId ?: "ALL_CHANNELS"
    // The hierarchy is trusted only when it has two valid levels; otherwise it comes back flat.
    val orderedCategories = remember(categories) { orderedLiveCategories(categories) }
    // An open id that matches no current category gives a null openParent, so the menu falls back
    // to the top level.
    val openParent = orderedCategories.firstOrNull { it.id == openParentId.value }
    // Categories that are some other category's parent open as a submenu.
    val childIds = remember(orderedCategories) { orderedCategories.mapNotNull { it.parentId }.toSet() }
    // Rows of the visible menu level: the children of the open parent, or the categories with a
    // null parentId when no parent is open.
    val menuCategories = remember(orderedCategories, openParent) {
        orderedCategories.filter { it.parentId == openParent?.id }
    }
    // The search entry is offered at the top level only; an open parent adds its back and "all" rows.
    val searchOffset = if (openParent == null) 1 else 0
    // rowOffset counts the fixed rows above the first category. At the top level it is 1 for the
    // search row; in a submenu it is 0 + 2 for the back and "all" rows.
    val rowOffset = searchOffset + if (openParent != null) 2 else 0
    // Example: at the top level the third category (index 2) is menu row 1 + 2 = 3. When the open
    // parent's own id is selected, its "all" row (index 1) is marked. Any other case falls to row
    // 0, which is the search entry at the top level or the back row in a submenu.
    val selectedMenuIndex = menuCategories.indexOfFirst { it.id == categoryId }.let { index ->
        when {
            index >= 0 -> rowOffset + index
            openParent != null && openParent.id == categoryId -> 1
            else -> 0
        }
    }

    val channelsCount = channels.itemCount
    // The list may hold fewer items than the index asked for while the category changes; peek
    // throws out of range, so such an index gets its slot key.
    val channelKey: (Int) -> String = { index -> channels.takeIf { index < it.itemCount }?.peek(index)?.streamId ?: "slot_$index" }
    // Unlike peek, indexing LazyPagingItems records the access and can start loading the next
    // page, so this is meant for rows being drawn, while keys go through peek.
    val getChannel: (Int) -> com.dortanor.xtv.data.local.ChannelEntity? = { index -> channels[index] }
    // Null unless the home screen asked for a channel; otherwise the view model maps that id
    // through focusAnchorFor.
    val requestedChannel = homeTargetChannelId?.let { viewModel.focusAnchorFor(it) }
    val channelAnchorIndex = liveChannelFocusIndex(channelsCount, channelKey, lastChannel.value, requestedChannel)

    // Only the events category has a standalone agenda event: the focused channel's stream id
    // looks up its event row, and any other category gives null.
    val standaloneAgendaEvent = if (categoryId == "XTV_EVENTS") {
        eventRows[focusedChannel?.streamId]?.event
    } else null
    val (moment, sport) = eventFilter
    // A moment code not listed here is shown as it is.
    val momentLabel = when (moment) {
        "ON_AIR" -> "En vivo"
        "ANNOUNCED" -> "Anunciados"
        "ALL" -> "Todos"
        "TODAY" -> "Hoy"
        "UPCOMING" -> "Próximos"
        else -> moment
    }
    val eventFilterDescription = momentLabel + " · " + (sport?.takeIf { it != "ALL" }?.let(::sportCopy) ?: "Todos los deportes")

    // A home request moves focus to its channel once that row is loaded.
    LaunchedEffect(requestedChannel, channelsCount) {
        if (requestedChannel == null || channelsCount == 0) return@LaunchedEffect
        // Only loaded rows are searched. If the channel is not among them yet, the effect stops
        // and runs again when channelsCount changes.
        val index = (0 until channelsCount).firstOrNull { channelKey(it) == requestedChannel } ?: return@LaunchedEffect
        channelsScroll.scrollToItem(index)
        // Two frames give the scrolled row time to compose and attach its requester; runCatching
        // absorbs a request that still fails, and the zone changes only when focus really moved.
        repeat(2) { withFrameNanos {} }
        if (runCatching { channelTarget.requestFocus() }.isSuccess) zone.value = "channels"
    }
    // After a submitted search, focus goes to the first result, or back to the field when there is none.
    LaunchedEffect(pendingSearchFocus.value, channelSearch, channelsCount, channels.loadState.refresh) {
        // Acts only on a pending search whose results belong to the submitted query and whose
        // refresh has ended; the refresh state is a key so the effect re-runs once loading ends.
        if (!pendingSearchFocus.value || channelSearch != submittedSearch.value || channels.loadState.refresh is LoadState.Loading) {
            return@LaunchedEffect
        }
        if (channelsCount <= 0) {
            runCatching { searchTarget.requestFocus() }
        } else {
            // Results start at the top, so the list is scrolled there before focus is requested on
            // the first row.
            channelsScroll.scrollToItem(0)
            repeat(2) { withFrameNanos {} }
            runCatching { firstSearchResult.requestFocus() }
        }
        // Cleared after acting, so later changes to the list do not move focus again.
        pendingSearchFocus.value = false
    }
    // Coming back from fullscreen returns focus to the channel that was left.
    LaunchedEffect(playbackMode) {
        // Acts only when the mode comes back to PREVIEW while focus was in the channel column; a
        // null index from the helper leaves focus alone.
        if (playbackMode != PlaybackMode.PREVIEW || zone.value != "channels") return@LaunchedEffect
        // The loaded check uses peek, so finding the return row does not start page loads.
        val index = liveSafeFullscreenReturnIndex(
            channelsCount,
            channelKey,
            { channels.peek(it) != null },
            liveReturnChannelId(null, lastChannel.value, focusedChannel?.streamId),
        ) ?: return@LaunchedEffect
        channelsScroll.scrollToItem(index)
        repeat(2) { withFrameNanos {} }
        runCatching { channelTarget.requestFocus() }
    }
    // The first frame puts focus on the category menu.
    LaunchedEffect(Unit) {
        // The same two-frame wait lets the category menu attach its requester before focus is
        // requested.
        repeat(2) { withFrameNanos {} }
        runCatching { categoryTarget.requestFocus() }
    }

    // Back closes inline search, then steps out of an open submenu, then leaves the screen.
    BackHandler(enabled = !showGuide) {
        when {
            inlineSearch.value -> {
                // The field text, the view model query and the pending focus are cleared together,
                // so a later search starts from an empty state.
                searchText.edit { replace(0, length, "") }
                viewModel.setChannelSearch("")
                inlineSearch.value = false
                pendingSearchFocus.value = false
            }
            // Moves to the open parent's own parent, so nested submenus unwind one level per
            // press; at the top level, or for an id that matches no category, this gives null.
            openParentId.value != null -> openParentId.value = openParent?.parentId
            else -> onBack()
        }
    }

    // Rebuilt on each recomposition from the derived values and the mutable holders, then drawn
    // inside the BoxWithConstraints below. isRefreshing is true only while a refresh runs with no
    // rows yet, so a refresh over existing rows keeps them on screen.
    val content = EpgScreenContent(
        categoryId = categoryId,
        showEventFilters = r02Available,
        filterTarget = filterTarget,
        scope = scope,
        categoriesScroll = categoriesScroll,
        selectedMenuIndex = selectedMenuIndex,
        channelsCount = channelsCount,
        channelAnchorIndex = channelAnchorIndex,
        channelsScroll = channelsScroll,
        onShowEventFilters = { showEventFilters = true },
        zoneDelegate = zone,
        categoryTarget = categoryTarget,
        channelTarget = channelTarget,
        eventFilterDescription = eventFilterDescription,
        openParent = openParent,
        searchOffset = searchOffset,
        inlineSearchDelegate = inlineSearch,
        openParentIdDelegate = openParentId,
        lastChannelDelegate = lastChannel,
        onCategorySelected = { viewModel.onIntent(EpgUiIntent.SelectCategory(it)) },
        menuCategories = menuCategories,
        childIds = childIds,
        rowOffset = rowOffset,
        pendingSearchFocusDelegate = pendingSearchFocus,
        searchKeyboardDelegate = searchKeyboard,
        onSearchQueryChanged = viewModel::setChannelSearch,
        searchText = searchText,
        searchTarget = searchTarget,
        isRefreshing = channels.loadState.refresh is LoadState.Loading && channelsCount == 0,
        refreshError = (channels.loadState.refresh as? LoadState.Error)?.error,
        onRetryRefresh = { channels.retry() },
        appendState = channels.loadState.append,
        channelKey = channelKey,
        getChannel = getChannel,
        onChannelClicked = { viewModel.onIntent(EpgUiIntent.Tune(it)) },
        rowBounds = rowBounds,
        eventRows = eventRows,
        standaloneAgendaNow = serverNow,
        playingChannelId = playingChannelId,
        previewingChannelId = previewingChannelId,
        favoriteIds = favoriteIds,
        onChannelFocused = { viewModel.onIntent(EpgUiIntent.ChannelFocused(it)) },
        onRetryAppend = { channels.retry() },
        submittedSearchDelegate = submittedSearch,
        searchQuery = channelSearch,
        firstSearchResult = firstSearchResult,
        optionsDelegate = options,
        infoTarget = infoTarget,
        focusedChannel = focusedChannel,
        standaloneAgendaEvent = standaloneAgendaEvent,
        focusedEpg = focusedEpg,
        epgError = epgError,
        epgLoading = epgLoading,
        coordinator = coordinator,
        onShowEventInformation = viewModel::showEventInformation,
        onOpenGuide = { showGuide = true },
    )
    BoxWithConstraints(Modifier.fillMaxSize().padding(horizontal = 17.dp, vertical = 12.dp)) {
        with(content) { invoke() }
    }

    // Composed after the content, so the guide is drawn over it. It uses the same paged channels
    // and sends tune, focus and guide requests as intents to the same view model.
    if (showGuide) {
        FullEpgGuideScreen(
            channels = channels,
            epgByChannel = guideEpg,
            epgFailures = guideEpgFailures,
            favoriteIds = favoriteIds,
            playingChannelId = playingChannelId,
            now = serverNow,
            onEpgNeeded = { viewModel.onIntent(EpgUiIntent.EnsureGuide(it)) },
            onEpgRetry = { viewModel.onIntent(EpgUiIntent.RetryGuide(it)) },
            onTuneChannel = { viewModel.onIntent(EpgUiIntent.Tune(it)) },
            onToggleFavorite = favoritesModel::toggle,
            onFocusedChannel = { viewModel.onIntent(EpgUiIntent.ChannelFocused(it)) },
            onBack = { showGuide = false },
        )
    }
    // The result of a Mi lista change stays at the bottom until it is closed.
    favoritesNotice?.let { notice ->
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            // Closing the notice goes to the favourites view model, which clears it.
            Row(
                Modifier
                    .padding(18.dp)
                    .background(xtvSurface, RoundedCornerShape(16.dp))
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(notice, color = xtvTextPrimary, fontSize = 13.sp)
                XtvButton(onClick = favoritesModel::clearNotice, style = XtvActionStyle.Quiet) { Text("Cerrar") }
            }
        }
    }
    // A non-null eventSources value means the information dialog is open; closing it is left to
    // the view model.
    eventSources?.let { event ->
        LiveEventInformationDialog(event = event, nowMillis = serverNow, onDismiss = viewModel::closeEventInformation)
    }
    if (showEventFilters) {
        LiveEventFilterDialog(
            moment = moment,
            sport = sport,
            sports = experiencePage?.facets?.sports.orEmpty(),
            moments = experiencePage?.facets?.moments.orEmpty(),
            onDismiss = { showEventFilters = false },
            onSelect = { selectedMoment, selectedSport ->
                lastChannel.value = null
                viewModel.setEventFilter(selectedMoment, selectedSport)
            },
        )
    }
    // Visibility, loading and error all come from the view model; the dialog only sends intents
    // back to it.
    if (adultPinVisible) {
        AdultPinDialog(
            isLoading = adultUnlockLoading,
            errorMessage = adultUnlockError,
            onConfirm = { viewModel.onIntent(EpgUiIntent.SubmitAdultPin(it)) },
            onDismiss = { viewModel.onIntent(EpgUiIntent.DismissAdultPin) },
        )
    }
}
