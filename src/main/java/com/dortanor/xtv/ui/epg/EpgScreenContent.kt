/*
 * Renders a three-column live TV screen: a category menu, a paged channel list with optional
 * inline search, and a preview pane with playback actions and either event details or a short
 * programme guide. All inputs come from the caller. The class writes back only through the
 * MutableState and MutableIntState holders, which cover the focused zone, the open parent
 * category, the last focused channel, the search flags and a keyboard counter. D-pad moves between
 * columns happen in onPreviewKeyEvent handlers that call toChannels and toCategories. Those
 * helpers record the new zone, scroll the target list, and only then request focus from a shared
 * FocusRequester. That FocusRequester is attached to a single row, chosen by selectedMenuIndex or
 * channelAnchorIndex. A categoryId of "XTV_EVENTS" switches the headings, the filters button and
 * the preview content.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.paging.LoadState
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.dortanor.xtv.data.eventTuneChannelId
import com.dortanor.xtv.data.livePresentation
import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.data.network.CategoryDto
import com.dortanor.xtv.data.network.LiveEpgProgramDto
import com.dortanor.xtv.data.network.LiveEventDto
import com.dortanor.xtv.data.network.LiveExperienceRowDto
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.ui.components.XtvActionSize
import com.dortanor.xtv.ui.components.XtvActionStyle
import com.dortanor.xtv.ui.components.XtvCatalogSearchBar
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.components.XtvSkeletonKind
import com.dortanor.xtv.ui.components.XtvErrorState
import com.dortanor.xtv.ui.components.XtvLoadingState
import com.dortanor.xtv.ui.player.LivePreviewPane
import com.dortanor.xtv.ui.theme.xtvTextPrimary
import com.dortanor.xtv.ui.theme.xtvTextSecondary
import com.dortanor.xtv.ui.theme.xtvPlayingIndicator
import com.dortanor.xtv.ui.theme.xtvTypography

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds everything needed for one composition pass. The fields named ...Delegate are state holders
 * owned by the caller and written from click, focus and key handlers here. Every other field is
 * read only.
 */
internal class EpgScreenContent(private val categoryId: String, private val showEventFilters: Boolean, private val filterTarget: FocusRequester, private val scope: CoroutineScope, private val categoriesScroll: LazyListState, private val selectedMenuIndex: Int, private val channelsCount: Int, private val channelAnchorIndex: Int?, private val channelsScroll: LazyListState, private val onShowEventFilters: Function0<Unit>, private val zoneDelegate: MutableState<String>, private val categoryTarget: FocusRequester, private val channelTarget: FocusRequester, private val eventFilterDescription: String, private val openParent: CategoryDto?, private val searchOffset: Int, private val inlineSearchDelegate: MutableState<Boolean>, private val openParentIdDelegate: MutableState<String?>, private val lastChannelDelegate: MutableState<String?>, private val onCategorySelected: Function1<String, Unit>, private val menuCategories: List<CategoryDto>, private val childIds: Set<String>, private val rowOffset: Int, private val pendingSearchFocusDelegate: MutableState<Boolean>, private val searchKeyboardDelegate: MutableIntState, private val onSearchQueryChanged: Function1<String, Unit>?, private val searchText: TextFieldState, private val searchTarget: FocusRequester, private val isRefreshing: Boolean, private val refreshError: Throwable?, private val onRetryRefresh: Function0<Unit>, private val appendState: LoadState, private val channelKey: Function1<Int, String>, private val getChannel: Function1<Int, ChannelEntity?>, private val onChannelClicked: Function1<ChannelEntity, Unit>, private val rowBounds: Map<String, Rect>, private val eventRows: Map<String, LiveExperienceRowDto>, private val standaloneAgendaNow: Long, private val playingChannelId: String?, private val previewingChannelId: String?, private val favoriteIds: Set<String>, private val onChannelFocused: Function1<ChannelEntity, Unit>, private val onRetryAppend: Function0<Unit>, private val submittedSearchDelegate: MutableState<String>, private val searchQuery: String, private val firstSearchResult: FocusRequester, private val optionsDelegate: MutableState<LiveOptions?>, private val infoTarget: FocusRequester, private val focusedChannel: ChannelEntity?, private val standaloneAgendaEvent: LiveEventDto?, private val focusedEpg: List<LiveEpgProgramDto>, private val epgError: String?, private val epgLoading: Boolean, private val coordinator: PlaybackCoordinator, private val onShowEventInformation: Function1<String, Unit>, private val onOpenGuide: Function0<Unit>) {

    // Moves focus to the anchored channel row, or to the event filters when no channel is anchored.
    private fun toChannels(): Boolean =
        toChannels(channelAnchorIndex, categoryId, showEventFilters, filterTarget, scope, zoneDelegate, channelsScroll, channelTarget)

    @Composable
    fun BoxWithConstraintsScope.invoke() {
          // Widths under 770dp get tighter padding. For example, a 960dp box uses 17dp, and
          // liveZoneShares receives 960 − 34 = 926dp.
          val compact = (maxWidth < 770.dp)
          val contentPadding = if (compact) 10.dp else 17.dp
          // The shares become the Row weights of the category, channel and preview columns.
          // Padding on both sides is removed first, so the split covers only the usable width.
          val shares = liveZoneShares((maxWidth - contentPadding * 2).value)
          Column(modifier = Modifier.fillMaxSize()) {
              Row(modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
              verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                  Text(text = if (categoryId == "XTV_EVENTS") "AGENDA EN DIRECTO" else "EN DIRECTO",
                    color = LiveAccent,
                    fontWeight = FontWeight.Bold,
                    fontSize = 10.sp,
                    letterSpacing = 1.7.sp)
                  Text(text = if (categoryId == "XTV_EVENTS") "Eventos del día" else "Televisión en directo",
                    color = xtvTextPrimary,
                    style = xtvTypography.headlineMedium,
                    fontSize = 25.sp,
                    fontWeight = FontWeight.Bold)
                }
                if (categoryId == "XTV_EVENTS" && showEventFilters) {
                    // The filters button claims the filters zone when focused. Only a Left KeyDown
                    // is consumed, which sends focus back to the category list; all other keys
                    // keep their default behaviour.
                    XtvButton(onClick = onShowEventFilters,
                    modifier = Modifier.focusRequester(filterTarget).onFocusChanged{ if (it.isFocused) setFocusedSection(zoneDelegate, "filters") }.onPreviewKeyEvent{ key ->
                        if (key.type == KeyEventType.KeyDown && key.key == Key.DirectionLeft) {
                            toCategories(scope, categoriesScroll, selectedMenuIndex, categoryTarget, zoneDelegate)
                            true
                        } else {
                            false
                        }
                    },
                    style = XtvActionStyle.Secondary,
                    size = XtvActionSize.Compact,
                    content = {
                        Text(text = eventFilterDescription)
                    })
                }
                // A static hint that repeats the controls, shown at the right end of the header
                // row.
                Text(text = "OK para sintonizar  ·  Mantén OK para opciones",
                color = xtvTextSecondary,
                fontSize = 11.sp)
              }
            Row(modifier = Modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(contentPadding),
            verticalAlignment = Alignment.Top) {
              Column(modifier = Modifier.weight(shares.categories).fillMaxSize()) {
                // With a parent category open, its name is upper-cased with Locale.ROOT so the
                // heading does not change with the device language. Otherwise a generic label is
                // shown.
                Text(text = openParent?.let(CategoryDto::name)?.uppercase(Locale.ROOT) ?: "CATEGORÍAS",
                color = LiveAccent,
                fontWeight = FontWeight.Bold,
                fontSize = 11.sp,
                letterSpacing = 1.2.sp)
                Spacer(Modifier.height(7.dp))
                LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(),
                state = categoriesScroll,
                verticalArrangement = Arrangement.spacedBy(4.dp),
                contentPadding = PaddingValues(bottom = 12.dp)) {
                    if (searchOffset == 1) {
                        // Opening search sets the pending-focus flag and increments the keyboard
                        // counter. The counter is handed to the search bar as keyboardVersion, so
                        // each click produces a new value even when search is already open.
                        item(key = "search_catalog") {
                            XtvButton(onClick = {
                                  inlineSearchDelegate.value = true
                                  pendingSearchFocusDelegate.value = true
                                  searchKeyboardDelegate.intValue = searchKeyboardDelegate.intValue + 1
                                },
                            modifier = Modifier.fillMaxWidth().then(if (selectedMenuIndex == 0) Modifier.focusRequester(categoryTarget) else Modifier).onFocusChanged{ if (it.isFocused) setFocusedSection(zoneDelegate, "categories") },
                            content = {
                                Text(text = "Buscar canal")
                            })
                        }
                    }
                    if (openParent != null) {
                        // The back entry only clears the open parent, which returns the menu to
                        // the top level. It selects no category and has no Right handler, so Right
                        // from here uses default focus movement.
                        item(key = "back_parent") {
                            XtvButton(onClick = { openParentIdDelegate.value = null },
                            modifier = Modifier.fillMaxWidth().then(if (selectedMenuIndex == 0) Modifier.focusRequester(categoryTarget) else Modifier).onFocusChanged{ if (it.isFocused) setFocusedSection(zoneDelegate, "categories") },
                            content = {
                                Text(text = "← " + openParent.name.orEmpty())
                            })
                        }
                        item(key = "all_parent") {
                            XtvButton(onClick = {
                                  lastChannelDelegate.value = null
                                  onCategorySelected(openParent.id)
                                },
                            modifier = Modifier.fillMaxWidth().then(if (selectedMenuIndex == 1) Modifier.focusRequester(categoryTarget) else Modifier).onFocusChanged{ if (it.isFocused) setFocusedSection(zoneDelegate, "categories") }.onPreviewKeyEvent{ key ->
                                key.type == KeyEventType.KeyDown && key.key == Key.DirectionRight && toChannels()
                            },
                            content = {
                                Text(text = "Todos")
                            })
                        }
                    }
                    // Items are keyed by category.id, so ids must be unique, because LazyColumn
                    // rejects duplicate keys. Keying by id keeps each button's identity when the
                    // list changes.
                    itemsIndexed(menuCategories, key = { _, category -> category.id }) { index, category ->
                        val hasChildren = category.id in childIds
                        // A category listed in childIds opens as a parent level and does not
                        // change the selected category. A leaf category resets the last channel
                        // and is selected directly.
                        XtvButton(onClick = {
                              if (hasChildren) {
                                openParentIdDelegate.value = category.id
                              } else {
                                lastChannelDelegate.value = null
                                onCategorySelected(category.id)
                              }
                            },
                        modifier = Modifier.fillMaxWidth().then(if (rowOffset + index == selectedMenuIndex) Modifier.focusRequester(categoryTarget) else Modifier).onFocusChanged{ if (it.isFocused) setFocusedSection(zoneDelegate, "categories") }.onPreviewKeyEvent{ key ->
                            key.type == KeyEventType.KeyDown && key.key == Key.DirectionRight && toChannels()
                        },
                        content = {
                            Text(text = category.name.orEmpty())
                        })
                    }
                }
                Text(text = "OK: filtrar  ·  → canales",
                color = xtvTextSecondary,
                fontSize = 10.sp)
              }
              // The middle column, sized by shares.channels, shows the search bar, the loading,
              // error or empty states, and the channel list.
              Column(modifier = Modifier.weight(shares.channels).fillMaxSize()) {
                Text(text = if (categoryId == "XTV_EVENTS") "ENCUENTROS" else "CANALES",
                color = LiveAccent,
                fontWeight = FontWeight.Bold,
                fontSize = 11.sp,
                letterSpacing = 1.2.sp)
                Spacer(Modifier.height(7.dp))
                // The search bar needs both the inline flag and a non-null query callback. If the
                // flag is set but the callback is null, nothing is drawn here.
                if (inlineSearchDelegate.value) {
                    if (onSearchQueryChanged != null) {
                        // Every edit forwards the query and clears the last channel. The
                        // pending-focus flag is dropped as soon as the text differs from the last
                        // submitted query. Submitting records the text, sends it again and sets
                        // the flag. Clearing empties the field and increments the keyboard
                        // counter. Closing also hides the bar and returns focus to the categories.
                        XtvCatalogSearchBar(state = searchText,
                        onQueryChanged = { it: String ->
                            onSearchQueryChanged(it)
                            lastChannelDelegate.value = null
                            if (it != submittedSearchDelegate.value) {
                              pendingSearchFocusDelegate.value = false
                            }
                        },
                        focusRequester = searchTarget,
                        imeAction = searchKeyboardDelegate.intValue,
                        onSubmit = {
                          submittedSearchDelegate.value = searchText.text.toString()
                          onSearchQueryChanged(searchText.text.toString())
                          pendingSearchFocusDelegate.value = true
                        },
                        onClear = {
                          searchClear(searchText)
                          onSearchQueryChanged("")
                          pendingSearchFocusDelegate.value = false
                          lastChannelDelegate.value = null
                          searchKeyboardDelegate.intValue = searchKeyboardDelegate.intValue + 1
                        },
                        onClose = {
                          searchClear(searchText)
                          onSearchQueryChanged("")
                          inlineSearchDelegate.value = false
                          pendingSearchFocusDelegate.value = false
                          toCategories(scope, categoriesScroll, selectedMenuIndex, categoryTarget, zoneDelegate)
                        }, label = "Buscar canal")
                        Spacer(Modifier.height(7.dp))
                    }
                }
                // There are three outcomes: a skeleton while a refresh runs, an error panel with
                // retry when refreshError is set (see the else branch), and otherwise the list or
                // an empty-state panel.
                if (isRefreshing) {
                    XtvLoadingState(label = "Cargando canales…", kind = XtvSkeletonKind.Rows)
                } else if (refreshError == null) {
                    // The empty panel appears only when there are no items and no append load is
                    // running. With zero items and an append in progress, the list is shown so its
                    // "Cargando…" footer is visible.
                    if (channelsCount == 0 && appendState !is LoadState.Loading) {
                        Column(modifier = Modifier.fillMaxWidth().background(color = LivePanel, shape = RoundedCornerShape(12.dp)).padding(12.dp)) {
                          // The message is chosen in this order: a non-blank search query first,
                          // then the events category, then a plain category.
                          Text(text = if (searchQuery.isNotBlank())
                              "Sin coincidencias"
                            else if (categoryId == "XTV_EVENTS") "Agenda XTV · Sin eventos con canal confirmado" else "Sin canales en esta categoría",
                          color = xtvTextPrimary)
                          Text(text = if (searchQuery.isNotBlank())
                              "Prueba otro nombre o limpia la búsqueda."
                            else if (categoryId == "XTV_EVENTS") "Se mostrarán únicamente encuentros de nuestra agenda con señal asignada. Revisa Hoy o Próximos." else "← Regresa a categorías",
                          color = xtvTextSecondary,
                          style = MaterialTheme.typography.bodySmall)
                        }
                    } else {
                        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(),
                        state = channelsScroll,
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        contentPadding = PaddingValues(top = 2.dp, bottom = 12.dp)) {
                            // Keys come from channelKey(index). When getChannel returns null, that
                            // slot draws nothing but still counts toward channelsCount.
                            items(count = channelsCount, key = channelKey) { index ->
                                val channel = getChannel(index)
                                if (channel != null) {
                                    // The row at channelAnchorIndex carries channelTarget, and row
                                    // 0 carries firstSearchResult, so one row can carry both. When
                                    // a row gains focus, it records the channels zone, stores its
                                    // streamId as the last channel, and reports the channel to
                                    // onChannelFocused.
                                    XtvButton(onClick = { onChannelClicked(channel) },
                                    modifier = Modifier.fillMaxWidth().then(if (index == channelAnchorIndex) Modifier.focusRequester(channelTarget) else Modifier).then(if (index == 0) Modifier.focusRequester(firstSearchResult) else Modifier).onFocusChanged{ state ->
                                        if (state.isFocused) {
                                          setFocusedSection(zoneDelegate, "channels")
                                          lastChannelDelegate.value = channel.streamId
                                          onChannelFocused(channel)
                                        }
                                    }.onPreviewKeyEvent{ key ->
                                        if (key.type != KeyEventType.KeyDown) {
                                          false
                                        } else when (key.key) {
                                          Key.DirectionLeft -> {
                                            toCategories(scope, categoriesScroll, selectedMenuIndex, categoryTarget, zoneDelegate)
                                            true
                                          }
                                          Key.DirectionRight -> {
                                            infoTarget.requestFocus()
                                            true
                                          }
                                          else -> false
                                        }
                                    },
                                    content = {
                                        Text(text = channel.name.orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    })
                                }
                            }
                            // The footer follows the append state. Loading adds a text row, Error
                            // adds a retry button that calls onRetryAppend, and any other state
                            // adds nothing.
                            if (appendState is LoadState.Loading) {
                                item(key = "loading") {
                                    Text(text = "Cargando…", color = xtvTextSecondary)
                                }
                            } else if (appendState is LoadState.Error) {
                                item(key = "error") {
                                    XtvButton(onClick = onRetryAppend,
                                    content = {
                                        Text(text = "Reintentar")
                                    })
                                }
                            }
                        }
                    }
                } else {
                    // Shown when the whole refresh failed rather than just an append; retry calls
                    // onRetryRefresh.
                    XtvErrorState(message = "No se pudo cargar LIVE.", onRetry = onRetryRefresh)
                }
                Spacer(Modifier.height(5.dp))
                Text(text = "← categorías  ·  OK ver  ·  Mantén OK: opciones",
                color = xtvTextSecondary,
                fontSize = 10.sp)
              }
              // The right column, sized by shares.preview. Its bottom area takes the remaining
              // height through weight(1f).
              Column(modifier = Modifier.weight(shares.preview).fillMaxSize(),
              verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically) {
                  Text(text = if ("XTV_EVENTS" == categoryId) "AGENDA XTV" else "EN TU PANTALLA",
                  modifier = Modifier.weight(1f),
                  color = LiveAccent,
                  fontWeight = FontWeight.Bold,
                  fontSize = 11.sp,
                  letterSpacing = 1.2.sp)
                  // In the events category the badge text is fixed, but its colour still follows
                  // the state. For example, with a playing channel and no agenda event, "SOLO
                  // EVENTOS XTV" uses xtvPlayingIndicator. Having an agenda event or no playing
                  // channel gives the secondary colour.
                  Text(text = if ("XTV_EVENTS" == categoryId) {
                        "SOLO EVENTOS XTV"
                      } else if (playingChannelId != null) {
                        "● REPRODUCIENDO"
                      } else "VISTA PREVIA",
                  color = if (standaloneAgendaEvent != null || playingChannelId == null) xtvTextSecondary else xtvPlayingIndicator,
                  fontSize = 10.sp)
                }
                Box(modifier = Modifier.fillMaxWidth()) {
                  // The preview pane is always composed. The event visual is laid over it only in
                  // the events category, when a channel is focused, an agenda event exists, and
                  // the focused channel is not the one already playing. matchParentSize makes the
                  // overlay the same size as the Box, which takes its size from the pane.
                  LivePreviewPane(coordinator, Modifier.fillMaxWidth(), false)
                  if ("XTV_EVENTS" == categoryId && focusedChannel != null && standaloneAgendaEvent != null && focusedChannel.streamId != playingChannelId) {
                      LiveSportsEventVisual(channel = focusedChannel,
                  event = standaloneAgendaEvent,
                  nowMillis = standaloneAgendaNow,
                  modifier = Modifier.matchParentSize())
                  }
                }
                // The title shows the name property of livePresentation applied to the focused
                // channel's name. A placeholder is shown when no channel is focused.
                Text(text = focusedChannel?.name?.let{ name -> name.livePresentation() }?.name ?: "Selecciona un canal",
                style = MaterialTheme.typography.titleMedium,
                color = xtvTextPrimary,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis)
                Row(modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top) {
                  // This button holds infoTarget, the destination of Right from a channel row. It
                  // opens event information by streamId when both an agenda event and a focused
                  // channel exist, and opens the guide otherwise.
                  XtvButton(onClick = {
                        if (standaloneAgendaEvent != null && focusedChannel != null) {
                          onShowEventInformation(focusedChannel.streamId)
                        } else {
                          onOpenGuide()
                        }
                      },
                  modifier = Modifier.focusRequester(infoTarget).onFocusChanged{ if (it.isFocused) setFocusedSection(zoneDelegate, "info") }.onPreviewKeyEvent{ key ->
                      key.type == KeyEventType.KeyDown && key.key == Key.DirectionLeft && toChannels()
                  },
                  content = {
                      Text(text = if (standaloneAgendaEvent != null) "Ver evento" else "Guía corta")
                  })
                  // The play button reuses onChannelClicked, so it behaves like pressing OK on the
                  // focused row. It does nothing when no channel is focused.
                  XtvButton(onClick = {
                        if (focusedChannel != null) {
                          onChannelClicked(focusedChannel)
                        }
                      },
                  modifier = Modifier.onFocusChanged{ if (it.isFocused) setFocusedSection(zoneDelegate, "info") }.onPreviewKeyEvent{ key ->
                      key.type == KeyEventType.KeyDown && key.key == Key.DirectionLeft && toChannels()
                  },
                  enabled = (focusedChannel != null) && (!focusedChannel.streamId.startsWith("r02_evt_") || (standaloneAgendaEvent == null || eventTuneChannelId(standaloneAgendaEvent, standaloneAgendaNow) != null)),
                  content = {
                      Text(text = if (standaloneAgendaEvent != null && eventTuneChannelId(standaloneAgendaEvent, standaloneAgendaNow) != null) "Ver canal transmisor" else if (focusedChannel != null && focusedChannel.streamId == playingChannelId) "Ya reproduciendo" else "Reproducir")
                  })
                }
                // A 1dp divider between the action buttons and the bottom information area.
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(color = LiveBorder))
                // With an agenda event, its details fill the remaining height. Otherwise the EPG
                // strip shows the focused channel's programmes together with their loading and
                // error state.
                if (standaloneAgendaEvent != null) {
                    LiveEventInformation(event = standaloneAgendaEvent,
                  nowMillis = standaloneAgendaNow,
                  modifier = Modifier.weight(1f))
                } else {
                    EpgTimelineStrip(focusedChannel = focusedChannel,
                  rows = focusedEpg,
                  errorMessage = epgError,
                  isLoading = epgLoading,
                  modifier = Modifier.weight(1f))
                }
              }
            }
          }
    }
}

// Moves focus to the anchored channel row, or to the event filters when no channel is anchored.
internal fun toChannels(channelAnchorIndex: Int?, categoryId: String?, showEventFilters: Boolean, filterTarget: FocusRequester, scope: CoroutineScope, zoneDelegate: MutableState<String>, channelsScroll: LazyListState, channelTarget: FocusRequester): Boolean {
    // Copies the anchor into a local so the launched coroutine scrolls to the index seen when
    // the key was pressed.
    val anchor = channelAnchorIndex
    if (anchor != null) {
        // The zone is written at once, before the coroutine runs, so the section reflects the
        // move even while the scroll is still in progress.
        setFocusedSection(zoneDelegate, "channels")
        // scrollToItem suspends until the anchored row is laid out. Only that row carries
        // channelTarget, so requesting focus before the scroll could find no attached
        // requester when the row is off screen.
        scope.launch {
            channelsScroll.scrollToItem(anchor)
            channelTarget.requestFocus()
        }
        return true
    }
    // Fallback for the events screen. When no channel is anchored but the filters button is
    // shown, focus goes to that header button instead. Both branches return true so the key
    // event is consumed.
    if (categoryId == "XTV_EVENTS" && showEventFilters) {
        filterTarget.requestFocus()
        return true
    }
    // Returning false leaves the key unconsumed, so Compose's default focus search handles the
    // move instead.
    return false
}

/**
 * This is the single place where section names are written. The values used are "channels",
 * "filters", "categories" and "info".
 */
private fun setFocusedSection(zoneDelegate: MutableState<String>, section: String) {
    zoneDelegate.value = section
}

// Scrolls the category list to the selected entry and moves focus back to it.
internal fun toCategories(scope: CoroutineScope, categoriesScroll: LazyListState, selectedMenuIndex: Int, categoryTarget: FocusRequester, zoneDelegate: MutableState<String>) {
    // The zone is recorded synchronously, before the coroutine, so it switches immediately even
    // though focus moves only after the scroll.
    zoneDelegate.value = "categories"
    scope.launch {
        // selectedMenuIndex is used as the LazyColumn item index. Scrolling first ensures the
        // entry carrying categoryTarget is composed before focus is requested.
        categoriesScroll.scrollToItem(selectedMenuIndex)
        categoryTarget.requestFocus()
    }
}

private fun searchClear(searchText: TextFieldState) {
    // Replacing the range 0 to length with an empty string clears the whole field in one edit. On
    // an already empty field this changes nothing.
    searchText.edit {
        this.replace(0, length, "")
    }
}
