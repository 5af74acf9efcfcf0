/*
 * Draws the logged-in browser: a portal with section cards and a continue-watching row, category
 * and item lists with search, movie details, a series' episode list, and the VOD and live players.
 * A single stage state picks which of these is composed. openSection, openCategory, openItem and
 * play move between stages and launch coroutines that fill the shared list states from the cache
 * and XtreamApi. stageBeforeItem and stageBeforePlayer record where back should return. Playback
 * state is set through selectNextEpisode, both for a first play and for the next episode, and the
 * player's progress ticks are saved against the item being played. On TV, focus on the portal is
 * tracked by hand through a zone and per-zone indexes that the D-pad keys change.
 */
package com.norteno.tv.ui

import android.content.Context
import android.content.res.Configuration
import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norteno.tv.R
import com.norteno.tv.data.XtreamApi
import kotlinx.coroutines.launch

/** Main text colour of the home screen. */
val TextMain = Color(0xFFF4F7FB)
/** Border of the element that has the TV focus. */
val FocusedBorder = Color(0xFF19D9FF)
/** Secondary text colour. */
val TextMuted = Color(0xFFAAB4C3)
/**
 * Translucent panel drawn behind each HomeRow.
 */
private val HomePanel = Color(0xCC0B1D34)

/** Resumes a continue-watching poster: stores the row's focus, then opens the item. */
class ContinueWatchingClick(
    private val index: Int,
    private val onResumeItem: (BrowserItem) -> Unit,
    private val item: BrowserItem,
    private val tvFocusZone: MutableIntState,
    private val continueFocusedIndex: MutableIntState,
) : () -> Unit {
    // The zone and index are stored before the item opens, so when the portal is composed again
    // the same poster carries the TV focus.
    override fun invoke() {
        tvFocusZone.intValue = TV_ZONE_CONTINUE
        continueFocusedIndex.intValue = index
        onResumeItem(item)
    }
}

// TV focus zones of the portal, top to bottom: gear, section cards, continue-watching row.
const val TV_ZONE_GEAR = 0
/**
 * The values only serve as identities: every check compares a zone for equality, never for order.
 */
const val TV_ZONE_CONTINUE = 1
const val TV_ZONE_CARDS = 2

/**
 * A series section maps to SERIES, and any other section, or none, maps to MOVIE; openCategory
 * uses this to type the favourites list.
 */
private fun sectionItemType(section: PortalSection?): BrowserItemType =
    if (section == PortalSection.SERIES) BrowserItemType.SERIES else BrowserItemType.MOVIE

/** Shows cached data first (if any), then replaces it with fresh data; failing with nothing shown gives the error text. */
private suspend fun <T> loadCached(
    target: MutableState<List<T>>,
    error: MutableState<String>,
    cached: List<T>?,
    fetch: suspend () -> List<T>,
    save: (List<T>) -> Unit
) {
    // A null cache shows an empty list, and an error left by an earlier load is cleared before
    // fetching.
    target.value = cached.orEmpty()
    error.value = ""
    try {
        // On success the fresh list replaces what was shown and is saved in the same step. A
        // failure after cached data was shown keeps that data and sets no error.
        target.value = fetch().also(save)
    } catch (e: Exception) {
        if (target.value.isEmpty()) error.value = "No se pudo cargar. Revisá tu conexión."
    }
}

/** The whole catalog of a section, for search. */
private suspend fun loadSectionIndex(section: PortalSection, username: String, password: String): List<BrowserItem> =
    if (section == PortalSection.SERIES) {
        XtreamApi.getSeries(username, password, null)
    } else {
        XtreamApi.getVodStreams(username, password, null)
    }

@Composable
fun HomeScreen(
    username: String,
    password: String,
    expirationDate: String,
    expirationEpochSeconds: Long?,
    onLogout: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once per composition of HomeScreen; every TV-only focus border and key handler below
    // depends on it.
    val isTv = remember { context.isTelevisionDevice() }

    // The screen being shown; the navigation functions, the back handler and the player callbacks
    // all switch screens by setting this value.
    val stage = remember { mutableStateOf(BrowserStage.HOME) }
    // Where the player's back leads, set by play.
    val stageBeforePlayer = remember { mutableStateOf(BrowserStage.HOME) }
    // Where back from DETAILS or EPISODES leads, set by openItem for movies and series.
    val stageBeforeItem = remember { mutableStateOf(BrowserStage.ITEMS) }
    val selectedSection = remember(calculation = SelectedSectionState())
    val selectedCategoryName = remember(calculation = SelectedCategoryNameState())
    val loading = remember(calculation = LoadingState())
    val catalogItemsLoading = remember(calculation = CatalogItemsLoadingState())
    val globalSearchQuery = remember(calculation = GlobalSearchQueryState())
    val searchIndexLoading = remember(calculation = SearchIndexLoadingState())
    val searchIndexLoadedSection = remember(calculation = SearchIndexLoadedSectionState())
    val currentEpisodeIndex = remember(calculation = CurrentEpisodeIndexState())
    val resumePositionMs = remember(calculation = ResumePositionMsState())
    val selectedPlaybackItemId = remember(calculation = SelectedPlaybackItemIdState())
    val selectedPlaybackIconUrl = remember(calculation = SelectedPlaybackIconUrlState())
    val selectedPlaybackSeriesId = remember(calculation = SelectedPlaybackSeriesIdState())
    val selectedPlaybackCategoryId = remember(calculation = SelectedPlaybackCategoryIdState())
    val selectedPlaybackItemType = remember(calculation = SelectedPlaybackItemTypeState())
    val selectedPlaybackUrl = remember(calculation = SelectedPlaybackUrlState())
    val livePlaybackInitialCategoryId = remember(calculation = LivePlaybackInitialCategoryIdState())
    // Held here rather than in HomePortal, so the portal's focus zone and indexes survive while
    // other stages are shown.
    val tvFocusZone = remember(calculation = TvFocusZoneState)
    val continueFocusedIndex = remember(calculation = ContinueFocusedIndexState)
    val focusedEpisodeIndex = remember(calculation = FocusedIndexState)
    val focusedCardIndex = remember { mutableIntStateOf(0) }

    val categories = remember { mutableStateOf<List<BrowserCategory>>(emptyList()) }
    val currentCategory = remember { mutableStateOf<BrowserCategory?>(null) }
    val items = remember { mutableStateOf<List<BrowserItem>>(emptyList()) }
    val selectedItem = remember { mutableStateOf<BrowserItem?>(null) }
    val detail = remember { mutableStateOf(DetailInfo()) }
    val episodes = remember { mutableStateOf<List<BrowserItem>>(emptyList()) }
    // Catalog of the section named in searchIndexLoadedSection; only one section's index is held
    // at a time.
    val searchIndex = remember { mutableStateOf<List<BrowserItem>>(emptyList()) }
    // Shown above the lists on every stage but HOME; loadCached and loadEpisodes clear it when
    // they start, but the search effect does not.
    val errorText = remember { mutableStateOf("") }
    val showSettingsMenu = remember { mutableStateOf(false) }
    val showAccount = remember { mutableStateOf(false) }

    // Resets the search on every section change. LIVE goes straight to its player and loads
    // nothing here. Movies and series switch to the category stage at once and fill it in a
    // coroutine.
    fun openSection(section: PortalSection) {
        selectedSection.value = section
        globalSearchQuery.value = ""
        if (section == PortalSection.LIVE) {
            stage.value = BrowserStage.LIVE_PLAYER
            return
        }
        // The stage changes before loading, so the category screen appears with cached or empty
        // categories and "Cargando..." until the fetch ends.
        stage.value = BrowserStage.CATEGORIES
        scope.launch {
            loading.value = true
            if (section == PortalSection.MOVIES) {
                loadCached(categories, errorText, getCachedVodCategories(context, username), { XtreamApi.getVodCategories(username, password) }) {
                    cacheVodCategories(context, username, it)
                }
            } else {
                loadCached(categories, errorText, getCachedSeriesCategories(context, username), { XtreamApi.getSeriesCategories(username, password) }) {
                    cacheSeriesCategories(context, username, it)
                }
            }
            // loadCached catches the fetch's exceptions, so this reset also runs after a failed
            // fetch.
            loading.value = false
        }
    }

    fun openCategory(category: BrowserCategory) {
        // Without a chosen section nothing happens.
        val section = selectedSection.value ?: return
        currentCategory.value = category
        stage.value = BrowserStage.ITEMS
        // The two virtual categories are read from local storage at once; any other id is fetched
        // for the section through the cache.
        when (category.id) {
            FAVORITES_CATEGORY_ID -> items.value = favoritesAsBrowserItems(context, sectionItemType(section))
            // For series the continue list is read as episodes, not as whole series.
            CONTINUE_CATEGORY_ID -> items.value = continueWatchingAsBrowserItems(
                context, if (section == PortalSection.SERIES) BrowserItemType.EPISODE else BrowserItemType.MOVIE
            )
            else -> scope.launch {
                // Uses its own flag rather than loading, so the item list shows its own
                // "Cargando..." line.
                catalogItemsLoading.value = true
                if (section == PortalSection.MOVIES) {
                    loadCached(items, errorText, getCachedVodItems(context, username, category.id), { XtreamApi.getVodStreams(username, password, category.id) }) {
                        cacheVodItems(context, username, category.id, it)
                    }
                } else {
                    loadCached(items, errorText, getCachedSeriesItems(context, username, category.id), { XtreamApi.getSeries(username, password, category.id) }) {
                        cacheSeriesItems(context, username, category.id, it)
                    }
                }
                catalogItemsLoading.value = false
            }
        }
    }

    // Fills episodes for a series. When thenIndexOf is given, currentEpisodeIndex becomes that
    // episode's position in the fetched list, or -1 if the list lacks it.
    fun loadEpisodes(seriesId: String, thenIndexOf: String?) {
        scope.launch {
            loading.value = true
            errorText.value = ""
            try {
                episodes.value = XtreamApi.getSeriesEpisodes(username, password, seriesId)
                thenIndexOf?.let { id -> currentEpisodeIndex.intValue = episodes.value.indexOfFirst { it.id == id } }
            } catch (e: Exception) {
                // On failure, episodes keeps its previous value.
                errorText.value = "No se pudieron cargar los episodios."
            }
            loading.value = false
        }
    }

    fun play(item: BrowserItem) {
        // While already in the player the return stage is left alone, so back still leads to the
        // stage before playback rather than to PLAYER.
        if (stage.value != BrowserStage.PLAYER) stageBeforePlayer.value = stage.value
        scope.launch {
            // The same selection as "next episode": every playback state points at item.
            selectNextEpisode(
                episodes.value.indexOfFirst { it.id == item.id }, item, context, currentEpisodeIndex, selectedCategoryName,
                selectedPlaybackItemId, selectedPlaybackIconUrl, selectedPlaybackItemType, selectedPlaybackSeriesId,
                selectedPlaybackCategoryId, resumePositionMs, selectedPlaybackUrl
            )
            // Set after the selection, so the PLAYER branch finds selectedPlaybackUrl already
            // filled.
            stage.value = BrowserStage.PLAYER
            // An episode resumed from elsewhere gets its series' list, so "next" works.
            if (item.type == BrowserItemType.EPISODE && currentEpisodeIndex.intValue < 0) loadEpisodes(item.seriesId, item.id)
        }
    }

    // Movies open their details and series open their episode list; episodes and any other type
    // play directly.
    fun openItem(item: BrowserItem) {
        selectedItem.value = item
        // Episodes leave stageBeforeItem alone, so back from the player and then from EPISODES
        // still reaches the list the series was opened from.
        if (item.type != BrowserItemType.EPISODE) stageBeforeItem.value = stage.value
        when (item.type) {
            BrowserItemType.MOVIE -> {
                stage.value = BrowserStage.DETAILS
                // The details first show the list's own fields. getVodInfo's result replaces them
                // only on success, and a failure keeps them without an error.
                detail.value = DetailInfo(plot = item.plot, rating = item.rating, year = item.year)
                scope.launch {
                    loading.value = true
                    runCatching { XtreamApi.getVodInfo(username, password, item.id) }.onSuccess { detail.value = it }
                    loading.value = false
                }
            }
            BrowserItemType.SERIES -> {
                stage.value = BrowserStage.EPISODES
                // The previous series' episodes are cleared first, so they never appear under the
                // new title while loading.
                episodes.value = emptyList()
                focusedEpisodeIndex.intValue = 0
                // A blank seriesId falls back to the item's own id.
                loadEpisodes(item.seriesId.ifBlank { item.id }, null)
            }
            else -> play(item)
        }
    }

    // Enabled only away from HOME, so at HOME the activity's handler gets the press. Each stage
    // steps back one level: PLAYER to stageBeforePlayer, DETAILS and EPISODES to stageBeforeItem,
    // ITEMS to CATEGORIES, and every other stage to HOME.
    BackHandler(enabled = stage.value != BrowserStage.HOME) {
        stage.value = when (stage.value) {
            BrowserStage.PLAYER -> stageBeforePlayer.value
            BrowserStage.DETAILS, BrowserStage.EPISODES -> stageBeforeItem.value
            BrowserStage.ITEMS -> BrowserStage.CATEGORIES
            else -> BrowserStage.HOME
        }
        // Clearing the section at HOME brings back the default title and makes openCategory do
        // nothing.
        if (stage.value == BrowserStage.HOME) selectedSection.value = null
    }

    // Search: the section's whole catalog is loaded once, on its first query.
    LaunchedEffect(globalSearchQuery.value.isNotBlank(), selectedSection.value) {
        // Keyed on whether the query is blank, not on its text, so typing more letters does not
        // restart the load; it reruns only when the query turns non-blank or the section changes.
        val section = selectedSection.value ?: return@LaunchedEffect
        // Compared by section name: a second search in the same section reuses the index, while a
        // search after switching sections reloads it.
        if (globalSearchQuery.value.isBlank() || searchIndexLoadedSection.value == section.name) return@LaunchedEffect
        searchIndexLoading.value = true
        try {
            searchIndex.value = loadSectionIndex(section, username, password)
            // Recorded only on success, so after a failure the next trigger retries.
            searchIndexLoadedSection.value = section.name
        } catch (e: Exception) {
            errorText.value = "No se pudo buscar. Revisá tu conexión."
        }
        searchIndexLoading.value = false
    }

    when (stage.value) {
        BrowserStage.PLAYER -> {
            // Without a URL, HomeScreen returns with nothing composed. Returning here also skips
            // the header, the lists and the account dialog while the player is up.
            val url = selectedPlaybackUrl.value ?: return
            val isEpisode = selectedPlaybackItemType.value == BrowserItemType.EPISODE
            val nextIndex = currentEpisodeIndex.intValue + 1
            // Example: at index 2 of five episodes, nextIndex is 3, which is at most 4, so next is
            // offered; at index 4, nextIndex 5 hides it, and an index of -1 always hides it.
            val canGoNext = isEpisode && currentEpisodeIndex.intValue >= 0 && nextIndex <= episodes.value.lastIndex
            // The item is fixed per URL, so the old player's last progress lands on the old item.
            val onProgressTick = remember(url) {
                // Built from the selection states when this URL first appears; a new URL builds a
                // new item.
                val item = BrowserItem(
                    id = selectedPlaybackItemId.value,
                    title = selectedCategoryName.value,
                    streamUrl = url,
                    iconUrl = selectedPlaybackIconUrl.value,
                    categoryId = selectedPlaybackCategoryId.value,
                    type = selectedPlaybackItemType.value,
                    seriesId = selectedPlaybackSeriesId.value
                );
                { positionMs: Long, durationMs: Long -> saveWatchProgress(context, item, positionMs, durationMs) }
            }
            PlayerScreen(
                streamUrl = url,
                title = selectedCategoryName.value,
                onBack = { stage.value = stageBeforePlayer.value },
                canGoNext = canGoNext,
                onNext = {
                    episodes.value.getOrNull(nextIndex)?.let { next ->
                        scope.launch {
                            selectNextEpisode(
                                nextIndex, next, context, currentEpisodeIndex, selectedCategoryName, selectedPlaybackItemId,
                                selectedPlaybackIconUrl, selectedPlaybackItemType, selectedPlaybackSeriesId,
                                selectedPlaybackCategoryId, resumePositionMs, selectedPlaybackUrl
                            )
                        }
                    }
                },
                initialPositionMs = resumePositionMs.longValue,
                onProgressTick = onProgressTick
            )
            return
        }
        BrowserStage.LIVE_PLAYER -> {
            // The exit callback returns to HOME and clears the section, the same as back from any
            // stage that leads home.
            LiveTvScreen(username, password, livePlaybackInitialCategoryId.value) {
                stage.value = BrowserStage.HOME
                selectedSection.value = null
            }
            return
        }
        else -> Unit
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Image(
            painter = painterResource(if (stage.value == BrowserStage.HOME) R.drawable.bg_home_cinema else R.drawable.bg_main),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize()
        )
        Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = selectedSection.value?.title ?: "NORTENO Play",
                    color = TextMain,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                Box {
                    IconButton(
                        onClick = { showSettingsMenu.value = true },
                        modifier = Modifier.border(
                            2.dp,
                            if (isTv && stage.value == BrowserStage.HOME && tvFocusZone.intValue == TV_ZONE_GEAR) FocusedBorder else Color.Transparent,
                            RoundedCornerShape(50)
                        )
                    ) {
                        Icon(Icons.Default.Settings, contentDescription = "Ajustes", tint = TextMain)
                    }
                    DropdownMenu(expanded = showSettingsMenu.value, onDismissRequest = { showSettingsMenu.value = false }) {
                        GearMenuContent(
                            onSettingsMenuChange = { showSettingsMenu.value = it },
                            onOpenMyAccount = { showAccount.value = true },
                            onLogout = {
                                clearSavedSession(context)
                                onLogout()
                            }
                        )
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            // Errors are hidden at HOME.
            if (errorText.value.isNotBlank() && stage.value != BrowserStage.HOME) Text(text = errorText.value, color = NortenoError)
            when (stage.value) {
                BrowserStage.HOME -> HomePortal(
                    context, isTv, tvFocusZone, focusedCardIndex, continueFocusedIndex, showSettingsMenu,
                    onOpenSection = ::openSection, onResumeItem = ::play
                )
                BrowserStage.CATEGORIES, BrowserStage.ITEMS -> {
                    val focusManager = LocalFocusManager.current
                    OutlinedTextField(
                        value = globalSearchQuery.value,
                        onValueChange = { globalSearchQuery.value = it },
                        placeholder = { Text("Buscar en ${selectedSection.value?.title.orEmpty()}") },
                        singleLine = true,
                        // The field keeps a remote's Down for itself: on TV it moves the focus on to the rows.
                        modifier = Modifier.fillMaxWidth().onPreviewKeyEvent { event ->
                            isTv && event.nativeKeyEvent.action == KeyEvent.ACTION_DOWN &&
                                event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_DPAD_DOWN && focusManager.moveFocus(FocusDirection.Down)
                        }
                    )
                    // Trimmed, so a query of only spaces shows the stage's normal content.
                    val query = globalSearchQuery.value.trim()
                    when {
                        query.isNotEmpty() && searchIndexLoading.value -> Text(text = "Cargando...", color = TextMuted)
                        // A case-insensitive substring match: "  star " becomes "star" and matches
                        // "Star Wars" and "Lone STAR". The filter reruns on each recomposition
                        // against the loaded index.
                        query.isNotEmpty() -> BrowserItemList(searchIndex.value.filter { it.title.contains(query, ignoreCase = true) }, isTv, ::openItem)
                        stage.value == BrowserStage.CATEGORIES -> {
                            if (loading.value) Text(text = "Cargando...", color = TextMuted)
                            // Favourites and continue-watching always lead the list, ahead of the
                            // fetched categories, and stay available when the fetch fails.
                            val virtual = listOf(
                                BrowserCategory(FAVORITES_CATEGORY_ID, "Favoritos"),
                                BrowserCategory(CONTINUE_CATEGORY_ID, "Seguir viendo")
                            )
                            LazyColumn {
                                items(virtual + categories.value) { category ->
                                    HomeRow(category.name, isTv) { openCategory(category) }
                                }
                            }
                        }
                        else -> {
                            Text(text = currentCategory.value?.name.orEmpty(), color = TextMuted)
                            if (catalogItemsLoading.value) Text(text = "Cargando...", color = TextMuted)
                            BrowserItemList(items.value, isTv, ::openItem)
                        }
                    }
                }
                BrowserStage.DETAILS -> selectedItem.value?.let { item ->
                    Text(text = item.title, color = TextMain, style = MaterialTheme.typography.titleLarge)
                    // Joins the non-blank parts: a year and the rating "7.5" give the year, then "
                    // ·  ", then "★ 7.5"; a blank rating leaves only the year, and both blank give
                    // an empty line.
                    Text(text = listOf(detail.value.year, detail.value.rating.takeIf { it.isNotBlank() }?.let { "★ $it" }.orEmpty()).filter { it.isNotBlank() }.joinToString("  ·  "), color = TextMuted)
                    if (loading.value) Text(text = "Cargando...", color = TextMuted)
                    Text(text = detail.value.plot, color = TextMain, modifier = Modifier.padding(vertical = 12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Button(onClick = { play(item) }) { Text("Reproducir") }
                        FavoriteButton(context, item)
                    }
                }
                BrowserStage.EPISODES -> selectedItem.value?.let { series ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(text = series.title, color = TextMain, style = MaterialTheme.typography.titleLarge)
                        FavoriteButton(context, series)
                    }
                    if (series.plot.isNotBlank()) Text(text = series.plot, color = TextMuted)
                    if (loading.value) Text(text = "Cargando...", color = TextMuted)
                    val list = episodes.value
                    LazyColumn {
                        // Keys come from episode ids, so ids must be unique within one series'
                        // list, as LazyColumn requires.
                        items(count = list.size, key = EpisodeKey({ _, episode -> episode.id }, list)) { index ->
                            val episode = list[index]
                            HomeRow(
                                "T${episode.season} E${episode.episodeNumber} · ${episode.title}",
                                isTv,
                                onFocused = { focusedEpisodeIndex.intValue = index },
                                onClick = remember(index, episode) { EpisodeOpenClick(index, ::play, episode, focusedEpisodeIndex) }
                            )
                        }
                    }
                }
                else -> Unit
            }
        }
    }

    if (showAccount.value) {
        // Example: an expiry 3.5 days ahead leaves 302,400,000 ms, which divides to 3; a past
        // expiry goes negative and is raised to 0; a null expiry shows no line.
        val daysLeft = expirationEpochSeconds?.let { ((it * 1000L - System.currentTimeMillis()) / 86_400_000L).coerceAtLeast(0L) }
        AlertDialog(
            onDismissRequest = { showAccount.value = false },
            confirmButton = { TextButton(onClick = { showAccount.value = false }) { Text("Cerrar") } },
            title = { Text("My account") },
            text = {
                Column {
                    Text("Usuario: $username")
                    Text("Vence: $expirationDate")
                    daysLeft?.let { Text("Días restantes: $it") }
                }
            }
        )
    }
}

/** The portal: one card per section and, below, the continue-watching row; on TV the D-pad moves over both. */
@Composable
private fun HomePortal(
    context: Context,
    isTv: Boolean,
    tvFocusZone: MutableIntState,
    focusedCardIndex: MutableIntState,
    continueFocusedIndex: MutableIntState,
    showSettingsMenu: MutableState<Boolean>,
    onOpenSection: (PortalSection) -> Unit,
    onResumeItem: (BrowserItem) -> Unit
) {
    // Built once each time the portal enters composition. The LIVE, MOVIES, SERIES order fixes the
    // indexes that focusedCardIndex points at.
    val cards = remember {
        listOf(
            PremiumHomeItem(PortalSection.LIVE.title, "Canales en directo", R.drawable.card_tv_live, Color(0xFFFF5A6E)) { onOpenSection(PortalSection.LIVE) },
            PremiumHomeItem(PortalSection.MOVIES.title, "Estrenos y clásicos", R.drawable.card_movies, Color(0xFF5A8CFF)) { onOpenSection(PortalSection.MOVIES) },
            PremiumHomeItem(PortalSection.SERIES.title, "Temporadas completas", R.drawable.card_series, Color(0xFF35E8A0)) { onOpenSection(PortalSection.SERIES) }
        )
    }
    // Read from storage when the portal enters composition, for example on each return to HOME,
    // movies first and then episodes. Changes made while the portal stays shown do not update it.
    val continueItems = remember {
        continueWatchingAsBrowserItems(context, BrowserItemType.MOVIE) + continueWatchingAsBrowserItems(context, BrowserItemType.EPISODE)
    }
    val focus = remember { FocusRequester() }
    // On TV the Column takes the focus at once, so its key handler receives the remote's keys.
    if (isTv) LaunchedEffect(Unit) { focus.requestFocus() }
    Column(
        modifier = Modifier
            .focusRequester(focus)
            .onPreviewKeyEvent { event ->
                if (!isTv) return@onPreviewKeyEvent false
                val zone = tvFocusZone.intValue
                val keyCode = event.nativeKeyEvent.keyCode
                // A card opens its section on the key up: opened on the key down, the portal would leave
                // and the key up would click the gear, which takes the focus.
                if (zone == TV_ZONE_CARDS && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (event.nativeKeyEvent.action == KeyEvent.ACTION_UP) cards[focusedCardIndex.intValue].onClick()
                    return@onPreviewKeyEvent true
                }
                // Other keys act on the press only, and their key-ups pass through.
                if (event.nativeKeyEvent.action != KeyEvent.ACTION_DOWN) return@onPreviewKeyEvent false
                // Left and right move the row index in the continue zone and the card index in any
                // other zone, including the gear zone.
                val index = if (zone == TV_ZONE_CONTINUE) continueFocusedIndex else focusedCardIndex
                val last = if (zone == TV_ZONE_CONTINUE) continueItems.lastIndex else cards.lastIndex
                when (keyCode) {
                    // Up from the row goes to the cards, and from anywhere else to the gear. Down
                    // from the gear goes to the cards, and from the cards or the row goes to the
                    // row unless the row is empty.
                    KeyEvent.KEYCODE_DPAD_UP -> tvFocusZone.intValue = if (zone == TV_ZONE_CONTINUE) TV_ZONE_CARDS else TV_ZONE_GEAR
                    KeyEvent.KEYCODE_DPAD_DOWN -> tvFocusZone.intValue =
                        if (zone == TV_ZONE_GEAR || continueItems.isEmpty()) TV_ZONE_CARDS else TV_ZONE_CONTINUE
                    KeyEvent.KEYCODE_DPAD_LEFT -> index.intValue = (index.intValue - 1).coerceAtLeast(0)
                    // Example: with three cards at index 2, Right gives 3, which is held at 2;
                    // with an empty row, last is -1 and is raised to 0.
                    KeyEvent.KEYCODE_DPAD_RIGHT -> index.intValue = (index.intValue + 1).coerceAtMost(last.coerceAtLeast(0))
                    // Center in the cards zone was consumed above, so here the zone is the gear or
                    // the row.
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> when (zone) {
                        TV_ZONE_GEAR -> showSettingsMenu.value = true
                        else -> continueItems.getOrNull(continueFocusedIndex.intValue)?.let(onResumeItem)
                    }
                    else -> return@onPreviewKeyEvent false
                }
                // Handled keys are consumed so that default focus search does not also move the
                // focus.
                true
            }
            .focusable()
    ) {
        // On a phone in portrait a 16:10 card is too low for its words: the cards grow to the tallest text instead.
        val phonePortrait = !isTv && LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            modifier = Modifier.fillMaxWidth().then(if (phonePortrait) Modifier.height(IntrinsicSize.Max) else Modifier)
        ) {
            cards.forEachIndexed { index, card ->
                val focused = isTv && tvFocusZone.intValue == TV_ZONE_CARDS && focusedCardIndex.intValue == index
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .then(if (phonePortrait) Modifier.fillMaxHeight() else Modifier.aspectRatio(16f / 10f))
                        .background(Color.Black, RoundedCornerShape(18.dp))
                        .border(if (focused) 3.dp else 1.dp, if (focused) FocusedBorder else card.accent.copy(alpha = 0.5f), RoundedCornerShape(18.dp))
                        .clickable(onClick = card.onClick)
                ) {
                    Image(
                        painter = painterResource(card.imageRes),
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.matchParentSize().padding(2.dp)
                    )
                    Column(modifier = Modifier.align(Alignment.BottomStart).padding(12.dp)) {
                        Text(text = card.title, color = TextMain, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                        Text(text = card.subtitle, color = card.accent, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        // With nothing to resume, the row and its heading are left out, and Down from the cards
        // stays on the cards.
        if (continueItems.isNotEmpty()) {
            Spacer(Modifier.height(18.dp))
            Text(text = "Seguir viendo", color = TextMain, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            // Remembered per list and device kind, so the row's item content is rebuilt only when
            // one of those changes.
            val itemContent = remember(continueItems, isTv) {
                ContinueWatchingItem(continueItems, isTv, tvFocusZone, continueFocusedIndex, onResumeItem)
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Called as a member: the composable invoke does not implement the plain function type.
                items(count = continueItems.size) { index -> itemContent(this, index) }
            }
        }
    }
}

@Composable
private fun BrowserItemList(items: List<BrowserItem>, isTv: Boolean, onOpen: (BrowserItem) -> Unit) {
    LazyColumn {
        // Keyed by item id, so ids must be unique within the list, as LazyColumn requires.
        items(count = items.size, key = { index -> items[index].id }) { index ->
            val item = items[index]
            // Same label rule as the details line: only the non-blank parts among title, year and
            // "★ rating" are joined.
            HomeRow(listOf(item.title, item.year, item.rating.takeIf { it.isNotBlank() }?.let { "★ $it" }.orEmpty()).filter { it.isNotBlank() }.joinToString("  ·  "), isTv) {
                onOpen(item)
            }
        }
    }
}

/** A row of the home lists; on TV the row that holds the focus shows it with FocusedBorder. */
@Composable
private fun HomeRow(text: String, isTv: Boolean, onFocused: () -> Unit = {}, onClick: () -> Unit) {
    // Each row tracks its own focus, so only the row that holds the focus draws the border.
    val focused = remember { mutableStateOf(false) }
    Text(
        text = text,
        color = TextMain,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .background(HomePanel, RoundedCornerShape(12.dp))
            .border(2.dp, if (isTv && focused.value) FocusedBorder else Color.Transparent, RoundedCornerShape(12.dp))
            .onFocusChanged {
                focused.value = it.isFocused
                if (it.isFocused) onFocused()
            }
            .clickable(onClick = onClick)
            .padding(14.dp)
    )
}

@Composable
private fun FavoriteButton(context: Context, item: BrowserItem) {
    // Keyed on the item's id, so a different item rereads its favourite status instead of showing
    // the previous one.
    val favorite = remember(item.id) { mutableStateOf(isFavorite(context, item.id)) }
    // The value that toggleFavorite returns becomes the state the label shows.
    Button(onClick = { favorite.value = toggleFavorite(context, item) }) {
        Text(if (favorite.value) "Quitar de favoritos" else "Agregar a favoritos")
    }
}
