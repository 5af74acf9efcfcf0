/*
 * Builds the live-TV screen from a player view with layers on top: channel banner, centre
 * indicator, sliding category and channel lists, and a player menu with a debug panel. Lists load
 * from cache first and then from the network. They are filtered into the category rows and the
 * visible channels that both the remote and touch paths index into. The selected URL and
 * retryTrigger key the track selector, and through it the ExoPlayer, so each channel pick or
 * reload yields a new player. Effects attach a listener and lifecycle handling to that player.
 * Remote keys go through one preview handler; touch goes through the gesture layer. Both call the
 * helper functions, which write the shared state holders. Timestamp nonces restart the effects
 * that hide banner, text and menu.
 */
package com.norteno.tv.ui

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.media.AudioManager
import android.view.KeyEvent
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.norteno.tv.PlaybackPipState
import com.norteno.tv.data.XtreamApi
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

/**
 * Background shared by the banner, the centre indicator, the lists and both menu panels.
 */
private val LivePanel = Color(0xE607111F)

/**
 * Cached and freshly fetched items both go through this mapping, so the two sources give the same
 * Channel fields.
 */
private fun BrowserItem.toChannel() = Channel(name = title, url = streamUrl, categoryId = categoryId, icon = iconUrl)

/** One row of the live category list. */
@Composable
fun LiveCategoryItem(name: String, active: Boolean, focused: Boolean, onClick: () -> Unit) {
    // active marks the applied choice by text colour, while focused marks the TV cursor by
    // background, so the two can sit on different rows.
    Text(
        text = name,
        color = if (active) FocusedBorder else TextMain,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier
            .fillMaxWidth()
            .background(if (focused) NortenoTvFocus else Color.Transparent, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp)
    )
}

/** One channel row: icon, name, favourite star; a long press is the favourite toggle. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LiveChannelItem(
    channelName: String,
    iconUrl: String,
    active: Boolean,
    focused: Boolean,
    favorite: Boolean,
    onClick: () -> Unit,
    onLongPress: () -> Unit = LiveChannelItemNoOp
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .background(if (focused) NortenoTvFocus else Color.Transparent, RoundedCornerShape(10.dp))
            .combinedClickable(onClick = onClick, onLongClick = onLongPress)
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        if (iconUrl.isNotBlank()) {
            // The icon and its gap are left out for a blank URL, so names without icons start at
            // the left edge.
            AsyncImage(model = iconUrl, contentDescription = null, modifier = Modifier.size(32.dp))
            Spacer(Modifier.width(10.dp))
        }
        // The weight gives the name the free width and lets it ellipsize, which keeps the star at
        // the right end.
        Text(
            text = channelName,
            color = if (active) FocusedBorder else TextMain,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        // The star appears only for favourites; the long press toggles it.
        if (favorite) Text(text = "★", color = FocusedBorder)
    }
}

/**
 * Live TV: category and channel lists over the player (the overlay), channel banner, player menu
 * (reload, audio, subtitles, picture size, favourite) with the debug panel, touch gestures and TV keys.
 */
@Composable
fun LiveTvScreen(username: String, password: String, initialCategoryId: String?, onBack: () -> Unit) {
    val context = LocalContext.current
    // The screen must be hosted in an Activity; with any other Context this cast throws. The
    // window brightness code needs the Activity.
    val activity = context as Activity
    // Decided once per composition. On TV the key handler drives the screen; elsewhere the touch
    // layer does.
    val isTv = remember { context.isTelevisionDevice() }
    // Read from the configuration, so rotation recomposes and changes the list width and the
    // resize-mode cycle.
    val isPortrait = LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT

    // These holders are remembered once and passed by reference to the helpers, which write to
    // them; the named calculations supply their starting values.
    val tvFocusArea = remember(calculation = LiveTvFocusArea)
    val tvCategoryIndex = remember(calculation = LiveTvCategoryIndex)
    val tvChannelIndex = remember(calculation = LiveTvChannelIndex)
    val playerMenuFocusIndex = remember(calculation = LiveTvPlayerMenuFocusIndex)
    val resizeMode = remember(calculation = LiveTvResizeMode)
    val showPlayerMenu = remember(calculation = LiveTvShowPlayerMenu)
    val gestureOverlayText = remember(calculation = LiveTvGestureOverlayText)
    val showBrightnessIndicator = remember(calculation = LiveTvShowBrightnessIndicator)
    val showVolumeIndicator = remember(calculation = LiveTvShowVolumeIndicator)
    val volumePercent = remember(calculation = LiveTvVolumePercent)
    val brightnessPercent = remember(calculation = BrightnessPercentInit())
    val subtitleEnabled = remember(calculation = LiveTvSubtitleEnabled)
    val subtitleLabel = remember(calculation = LiveTvSubtitleLabel)
    val audioLabel = remember(calculation = AudioLabelInit())
    val debugState = remember(calculation = LiveTvDebugState)
    val debugPlayWhenReady = remember(calculation = LiveTvDebugPlayWhenReady)
    val debugHasVideo = remember(calculation = LiveTvDebugHasVideo)
    val debugHasAudio = remember(calculation = LiveTvDebugHasAudio)
    val debugVideoInfo = remember(calculation = LiveTvDebugVideoInfo)
    val debugAudioInfo = remember(calculation = LiveTvDebugAudioInfo)
    val debugBuffered = remember(calculation = LiveTvDebugBuffered)
    val debugPosition = remember(calculation = LiveTvDebugPosition)
    val debugLastError = remember(calculation = LiveTvDebugLastError)
    val debugRetryCount = remember(calculation = LiveTvDebugRetryCount)
    val categorySearch = remember(calculation = CategorySearchInit())
    val channelSearch = remember(calculation = ChannelSearchInit())
    val channelBannerText = remember(calculation = ChannelBannerTextInit())
    val channelBannerIcon = remember(calculation = ChannelBannerIconInit())

    // The lists start open, so a channel can be picked before anything plays.
    val showOverlay = remember { mutableStateOf(true) }
    // "" until a channel is picked.
    val selectedUrl = remember { mutableStateOf("") }
    // The initial category is applied as the filter directly; null shows all channels.
    val selectedCategoryId = remember { mutableStateOf(initialCategoryId) }
    // Zero means no banner yet; the banner effect skips it.
    val channelBannerNonce = remember { mutableLongStateOf(0L) }
    val bannerVisible = remember { mutableStateOf(false) }
    // Bumped after favourites or recents change in storage; the remembered lists that read storage
    // use it as a key.
    val liveDataVersion = remember { mutableIntStateOf(0) }
    val menuActivityNonce = remember { mutableLongStateOf(0L) }
    val gestureOverlayNonce = remember { mutableLongStateOf(0L) }
    // Starting at 0 lets the first automatic reload pass the 3 s throttle.
    val lastReloadAt = remember { mutableLongStateOf(0L) }
    // Key of the remembered track selector; each bump rebuilds the player.
    val retryTrigger = remember { mutableIntStateOf(0) }
    val debugLines = remember { mutableStateListOf<String>() }
    val categories = remember { mutableStateOf<List<LiveCategory>>(emptyList()) }
    val channels = remember { mutableStateOf<List<Channel>>(emptyList()) }
    val loadStatus = remember { mutableStateOf("Cargando...") }

    // Cached lists show at once; fresh ones replace them.
    LaunchedEffect(username, password) {
        // Cached lists, when present, appear before the network answers.
        getCachedLiveCategories(context, username)?.let { categories.value = it }
        getCachedLiveItems(context, username)?.let { cached -> channels.value = cached.map { it.toChannel() } }
        try {
            // Categories are fetched first, then streams. If either call throws, neither the shown
            // lists nor the caches are replaced with partial data.
            val freshCategories = XtreamApi.getLiveCategories(username, password)
            val freshItems = XtreamApi.getLiveStreams(username, password)
            categories.value = freshCategories
            channels.value = freshItems.map { it.toChannel() }
            // The caches are written only after both fetches succeeded.
            cacheLiveCategories(context, username, freshCategories)
            cacheLiveItems(context, username, freshItems)
            loadStatus.value = ""
        } catch (e: Exception) {
            // A failure is reported only when there is nothing to show, that is, when the cache
            // was empty too. Otherwise the cached lists stay, with no message.
            loadStatus.value = if (channels.value.isEmpty()) "No se pudieron cargar los canales" else ""
        }
    }

    // The three fixed entries come first and are filtered too. A blank search keeps every row,
    // while "fav" keeps "Favoritos" plus any server category containing it. tvCategoryIndex points
    // into this filtered list.
    val categoryItems = remember(categories.value, categorySearch.value) {
        (listOf(
            LiveCategory(ALL_CATEGORY_ID, "Todos"),
            LiveCategory(LIVE_FAVORITES_CATEGORY_ID, "Favoritos"),
            LiveCategory(LIVE_RECENT_CATEGORY_ID, "Recientes")
        ) + categories.value).filter { it.name.contains(categorySearch.value.trim(), ignoreCase = true) }
    }
    // Favourites are read from storage only when liveDataVersion changes, not on every
    // recomposition.
    val liveFavoriteUrls = remember(liveDataVersion.intValue) { liveFavoritesAsChannels(context).map { it.url }.toSet() }
    // The search matches the cleaned name, so "canal 7" finds "AR | Canal 7 HD", and a country
    // prefix or quality tag cannot be searched for.
    val visibleChannels = remember(channels.value, selectedCategoryId.value, channelSearch.value, liveDataVersion.intValue) {
        when (val categoryId = selectedCategoryId.value) {
            null -> channels.value
            // Favourites and recents come from storage rather than from the fetched list; any
            // other id filters the fetched channels by category.
            LIVE_FAVORITES_CATEGORY_ID -> liveFavoritesAsChannels(context)
            LIVE_RECENT_CATEGORY_ID -> liveRecentAsChannels(context)
            else -> channels.value.filter { it.categoryId == categoryId }
        }.filter { cleanChannelName(it.name).contains(channelSearch.value.trim(), ignoreCase = true) }
    }
    // Looks in the fetched list first, then in the visible one. So a favourite or recent channel
    // missing from the server list still resolves for the menu and for the recents record.
    val selectedChannel = (channels.value + visibleChannels).firstOrNull { it.url == selectedUrl.value }

    // A fresh selector per player: releasing the old player releases its selector too.
    val trackSelector = remember(selectedUrl.value, retryTrigger.intValue) { DefaultTrackSelector(context) }
    val exoPlayer = remember(trackSelector) {
        ExoPlayer.Builder(context).setTrackSelector(trackSelector).build().apply {
            // With no channel chosen, the player is built empty and nothing is prepared.
            if (selectedUrl.value.isNotBlank()) {
                // The MIME type makes the player treat every stream as HLS, whatever the URL looks
                // like.
                setMediaItem(MediaItem.Builder().setUri(selectedUrl.value).setMimeType("application/x-mpegURL").build())
                prepare()
                playWhenReady = true
            }
        }
    }
    // Runs for each new player, so every player gets its own listener wired to the same state
    // holders.
    DisposableEffect(exoPlayer) {
        exoPlayer.addListener(
            LiveTvPlayerListener(
                debugState, debugLines, debugPlayWhenReady, exoPlayer, audioLabel, subtitleEnabled, subtitleLabel,
                debugLastError, lastReloadAt, gestureOverlayText, gestureOverlayNonce, retryTrigger, debugRetryCount
            )
        )
        ExoPlayerDisposable(exoPlayer)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the player too, so the observer is registered again for each new player and always
    // controls the current one.
    DisposableEffect(lifecycleOwner, exoPlayer) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Stopping pauses playback, except while in picture-in-picture.
                Lifecycle.Event.ON_STOP -> if (!PlaybackPipState.isInPip) exoPlayer.pause()
                // Starting again resumes the current player.
                Lifecycle.Event.ON_START -> exoPlayer.play()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    DisposableEffect(Unit, effect = PlaybackPipEffect)
    // Entering picture-in-picture hides the lists and the menu. The drawing code also checks the
    // flag, so nothing is drawn over the small window.
    LaunchedEffect(PlaybackPipState.isInPip) {
        if (PlaybackPipState.isInPip) {
            showOverlay.value = false
            showPlayerMenu.value = false
        }
    }

    // Runs on each URL change. The channel is added to recents, and the version bump refreshes the
    // favourites set and a shown "Recientes" list.
    LaunchedEffect(selectedUrl.value) {
        selectedChannel?.let {
            recordRecentChannel(context, it)
            liveDataVersion.intValue += 1
        }
    }
    // Debug figures are sampled once a second; the loop is cancelled and restarted with each new
    // player.
    LaunchedEffect(exoPlayer) {
        while (true) {
            debugHasVideo.value = exoPlayer.currentTracks.isTypeSelected(C.TRACK_TYPE_VIDEO)
            debugHasAudio.value = exoPlayer.currentTracks.isTypeSelected(C.TRACK_TYPE_AUDIO)
            debugVideoInfo.value = exoPlayer.videoFormat?.let { "${it.width}x${it.height} ${it.sampleMimeType}" } ?: "-"
            debugAudioInfo.value = exoPlayer.audioFormat?.let { "${it.sampleMimeType} ${it.channelCount}ch" } ?: "-"
            debugBuffered.value = "${exoPlayer.totalBufferedDuration} ms"
            debugPosition.value = "${exoPlayer.currentPosition} ms"
            delay(1_000)
        }
    }
    // A new nonce cancels the running timer and starts a fresh one, so each channel change shows
    // the banner for a full 3.5 s.
    LaunchedEffect(channelBannerNonce.longValue) {
        // The starting value 0 shows nothing.
        if (channelBannerNonce.longValue != 0L) {
            bannerVisible.value = true
            delay(3_500)
            bannerVisible.value = false
        }
    }
    // Same restart rule for the centre text, which is cleared 2 s after the latest message.
    LaunchedEffect(gestureOverlayNonce.longValue) {
        if (gestureOverlayNonce.longValue != 0L) {
            delay(2_000)
            gestureOverlayText.value = ""
        }
    }
    // The menu closes after 8 s without use.
    LaunchedEffect(showPlayerMenu.value, menuActivityNonce.longValue) {
        // Any menu use stamps menuActivityNonce, which restarts this wait.
        if (showPlayerMenu.value) {
            delay(8_000)
            showPlayerMenu.value = false
        }
    }
    // The percentage is a key, so each change while dragging restarts the wait; the indicator
    // hides 1.2 s after the last change.
    LaunchedEffect(showBrightnessIndicator.value, brightnessPercent.intValue) {
        if (showBrightnessIndicator.value) {
            delay(1_200)
            showBrightnessIndicator.value = false
        }
    }
    // Same rule for the volume indicator.
    LaunchedEffect(showVolumeIndicator.value, volumePercent.intValue) {
        if (showVolumeIndicator.value) {
            delay(1_200)
            showVolumeIndicator.value = false
        }
    }

    // Back closes the innermost open layer first.
    BackHandler {
        when {
            showPlayerMenu.value -> showPlayerMenu.value = false
            // The lists close only when something is playing. With no channel, Back leaves the
            // screen instead of showing a black player.
            showOverlay.value && selectedUrl.value.isNotBlank() -> showOverlay.value = false
            else -> onBack()
        }
    }

    // Rebuilt on each recomposition, so the labels follow the current audio, subtitle and picture
    // state. The order is fixed, and the favourite entry is appended only when a channel is
    // selected, so the list has four or five entries.
    val menuEntries = buildList<Pair<String, () -> Unit>> {
        add("Recargar" to ReloadCurrentChannelAction(lastReloadAt, gestureOverlayText, gestureOverlayNonce, retryTrigger, debugRetryCount, debugLines, menuActivityNonce))
        add("Audio: ${audioLabel.value}" to CycleAudioTrackAction(exoPlayer, trackSelector, audioLabel, gestureOverlayText, gestureOverlayNonce, menuActivityNonce))
        add("Subtítulos: ${subtitleLabel.value}" to ToggleSubtitlesAction(exoPlayer, trackSelector, gestureOverlayText, gestureOverlayNonce, menuActivityNonce, subtitleEnabled, subtitleLabel))
        add("Imagen: ${resizeModeLabel(resizeMode.intValue)}" to CycleResizeModeAction(isPortrait, resizeMode, gestureOverlayText, gestureOverlayNonce, menuActivityNonce))
        selectedChannel?.let { channel ->
            val favorite = channel.url in liveFavoriteUrls
            val toggle = ToggleLiveFavoriteAction(context, channel, liveDataVersion)
            // favorite is captured when the list is built, so the message states the outcome of
            // this press: "Quitado" when the channel was a favourite before it.
            add((if (favorite) "Quitar de favoritos" else "Agregar a favoritos") to {
                toggle()
                showGestureText(gestureOverlayText, gestureOverlayNonce, if (favorite) "Quitado de favoritos" else "Agregado a favoritos")
            })
        }
    }

    // Plays the channel at index in visibleChannels; an index outside the list does nothing.
    fun playTvChannel(index: Int) {
        val channel = visibleChannels.getOrNull(index) ?: return
        tvChannelIndex.intValue = index
        selectedUrl.value = channel.url
        // Closing the lists hands the keys back to the handler's bare-player branch.
        showOverlay.value = false
        tvFocusArea.value = TvFocusArea.PLAYER
        showChannelBanner(channelBannerText, channelBannerIcon, channelBannerNonce, channel)
    }

    val rootFocus = remember { FocusRequester() }
    // Focus goes to the root box on first composition, so the key handler receives remote keys at
    // once.
    LaunchedEffect(Unit) { rootFocus.requestFocus() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(rootFocus)
            .onPreviewKeyEvent { event ->
                if (!isTv || event.nativeKeyEvent.action != KeyEvent.ACTION_DOWN) return@onPreviewKeyEvent false
                // Only key-down events on TV reach here. Key-up events and every key on other
                // devices pass through unhandled, so each press acts once.
                val key = event.nativeKeyEvent.keyCode
                // DPAD centre and Enter both count as confirm.
                val enter = key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                // The first open layer wins: menu, then category list, then channel list, then the
                // bare player.
                when {
                    showPlayerMenu.value -> {
                        // Any key while the menu is open restarts its auto-close timer, even a key
                        // the menu ignores.
                        menuActivityNonce.longValue = System.currentTimeMillis()
                        when {
                            // Menu cursor moves stop at both ends instead of wrapping; with five
                            // entries, down at index 4 stays at 4.
                            key == KeyEvent.KEYCODE_DPAD_UP -> playerMenuFocusIndex.intValue = (playerMenuFocusIndex.intValue - 1).coerceAtLeast(0)
                            key == KeyEvent.KEYCODE_DPAD_DOWN -> playerMenuFocusIndex.intValue = (playerMenuFocusIndex.intValue + 1).coerceAtMost(menuEntries.lastIndex)
                            // getOrNull guards a cursor left past the end after the favourite
                            // entry disappears.
                            enter -> menuEntries.getOrNull(playerMenuFocusIndex.intValue)?.second?.invoke()
                            // Left or Menu closes the menu and leaves the lists as they were.
                            key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_MENU -> showPlayerMenu.value = false
                            else -> return@onPreviewKeyEvent false
                        }
                    }
                    showOverlay.value && tvFocusArea.value == TvFocusArea.CATEGORIES -> when {
                        // Moving the cursor does not apply the category; Enter does, through
                        // selectCurrentTvCategory.
                        key == KeyEvent.KEYCODE_DPAD_UP -> tvCategoryIndex.intValue = (tvCategoryIndex.intValue - 1).coerceAtLeast(0)
                        key == KeyEvent.KEYCODE_DPAD_DOWN -> tvCategoryIndex.intValue = (tvCategoryIndex.intValue + 1).coerceAtMost(categoryItems.lastIndex)
                        // Right moves to the channel column without changing the filter.
                        key == KeyEvent.KEYCODE_DPAD_RIGHT -> tvFocusArea.value = TvFocusArea.CHANNELS
                        enter -> selectCurrentTvCategory(categoryItems, tvCategoryIndex, selectedCategoryId, tvFocusArea, tvChannelIndex, debugLines)
                        else -> return@onPreviewKeyEvent false
                    }
                    showOverlay.value -> when {
                        key == KeyEvent.KEYCODE_DPAD_UP -> tvChannelIndex.intValue = (tvChannelIndex.intValue - 1).coerceAtLeast(0)
                        // With an empty list lastIndex is -1, so the cursor can become -1. Enter
                        // then does nothing, because playTvChannel uses getOrNull.
                        key == KeyEvent.KEYCODE_DPAD_DOWN -> tvChannelIndex.intValue = (tvChannelIndex.intValue + 1).coerceAtMost(visibleChannels.lastIndex)
                        key == KeyEvent.KEYCODE_DPAD_LEFT -> tvFocusArea.value = TvFocusArea.CATEGORIES
                        // Right hides the lists and leaves the playing channel unchanged.
                        key == KeyEvent.KEYCODE_DPAD_RIGHT -> HideOverlayAction(showOverlay)()
                        enter -> playTvChannel(tvChannelIndex.intValue)
                        else -> return@onPreviewKeyEvent false
                    }
                    // On the bare player, up and down switch channels like the channel keys do,
                    // wrapping at the list ends.
                    key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN ||
                        key == KeyEvent.KEYCODE_CHANNEL_UP || key == KeyEvent.KEYCODE_CHANNEL_DOWN -> changeChannelByOffset(
                        visibleChannels, selectedUrl, tvChannelIndex, channelBannerText, channelBannerIcon, channelBannerNonce, debugLines,
                        if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_CHANNEL_UP) -1 else 1
                    )
                    // Left reopens the lists with the cursor in the channel column.
                    key == KeyEvent.KEYCODE_DPAD_LEFT -> {
                        showOverlay.value = true
                        tvFocusArea.value = TvFocusArea.CHANNELS
                    }
                    enter || key == KeyEvent.KEYCODE_MENU ->
                        openPlayerMenu(showPlayerMenu, showOverlay, playerMenuFocusIndex, menuActivityNonce)
                    else -> return@onPreviewKeyEvent false
                }
                // Reaching this point means the key was handled. The else branches return false,
                // so unlisted keys, Back among them, keep their default handling.
                true
            }
            .focusable()
    ) {
        // The factory runs once. The update block runs on recomposition and attaches whichever
        // player is current, so a rebuilt player replaces the old one in the same view.
        AndroidView(
            factory = {
                PlayerView(it).apply {
                    // The built-in controls are off; the lists, menu and gestures take their
                    // place.
                    useController = false
                    setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = {
                it.player = exoPlayer
                it.resizeMode = resizeMode.intValue
            }
        )

        // Touch gestures are installed only away from TV.
        if (!isTv) {
            LiveGestureLayer(
                context, activity, visibleChannels, showOverlay, showPlayerMenu, selectedUrl, tvChannelIndex,
                channelBannerText, channelBannerIcon, channelBannerNonce, debugLines, playerMenuFocusIndex,
                menuActivityNonce, brightnessPercent, showBrightnessIndicator, volumePercent, showVolumeIndicator
            )
        }

        // The banner needs both its timer flag and a name, and it is hidden in picture-in-picture.
        if (bannerVisible.value && channelBannerText.value.isNotBlank() && !PlaybackPipState.isInPip) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(16.dp)
                    .background(LivePanel, RoundedCornerShape(14.dp))
                    .padding(horizontal = 16.dp, vertical = 10.dp)
            ) {
                if (channelBannerIcon.value.isNotBlank()) {
                    AsyncImage(model = channelBannerIcon.value, contentDescription = null, modifier = Modifier.size(36.dp))
                    Spacer(Modifier.width(10.dp))
                }
                Text(text = channelBannerText.value, color = TextMain)
            }
        }

        // The centre has one slot: brightness wins over volume, which wins over the gesture text.
        val indicator = when {
            showBrightnessIndicator.value -> "Brillo ${brightnessPercent.intValue}%"
            showVolumeIndicator.value -> "Volumen ${volumePercent.intValue}%"
            else -> gestureOverlayText.value
        }
        if (indicator.isNotBlank() && !PlaybackPipState.isInPip) {
            Text(
                text = indicator,
                color = TextMain,
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(LivePanel, RoundedCornerShape(14.dp))
                    .padding(horizontal = 18.dp, vertical = 10.dp)
            )
        }

        // Shown only with the lists hidden, because the channel column shows the same status
        // itself.
        if (loadStatus.value.isNotBlank() && !showOverlay.value) {
            Text(text = loadStatus.value, color = TextMuted, modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp))
        }

        AnimatedVisibility(
            visible = showOverlay.value && !PlaybackPipState.isInPip,
            enter = slideInHorizontally(initialOffsetX = SlideInFromLeft),
            exit = slideOutHorizontally(targetOffsetX = SlideOutToLeft)
        ) {
            // These states live inside AnimatedVisibility, so they start anew each time the lists
            // reopen. The effects below then scroll to the cursor rows.
            val categoryListState = rememberLazyListState()
            val channelListState = rememberLazyListState()
            // The index is clamped because a search can shrink the list below the cursor.
            LaunchedEffect(tvCategoryIndex.intValue) { if (categoryItems.isNotEmpty()) categoryListState.scrollToItem(tvCategoryIndex.intValue.coerceAtMost(categoryItems.lastIndex)) }
            LaunchedEffect(tvChannelIndex.intValue) { if (visibleChannels.isNotEmpty()) channelListState.scrollToItem(tvChannelIndex.intValue.coerceAtMost(visibleChannels.lastIndex)) }
            // The lists cover the full width in portrait and 70% in landscape, leaving part of the
            // video visible.
            Row(modifier = Modifier.fillMaxHeight().fillMaxWidth(if (isPortrait) 1f else 0.7f).background(LivePanel).padding(8.dp)) {
                Column(modifier = Modifier.weight(0.4f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(text = "✕", color = TextMain, modifier = Modifier.clickable(onClick = HideOverlayAction(showOverlay)).padding(10.dp))
                        OutlinedTextField(value = categorySearch.value, onValueChange = UpdateCategorySearchAction(categorySearch), placeholder = { Text("Buscar categoría") }, singleLine = true)
                    }
                    LazyColumn(state = categoryListState, content = CategoryList(categoryItems, isTv, selectedCategoryId, tvFocusArea, tvCategoryIndex, tvChannelIndex, debugLines))
                }
                Column(modifier = Modifier.weight(0.6f)) {
                    OutlinedTextField(value = channelSearch.value, onValueChange = ChannelSearchSetter(channelSearch), placeholder = { Text("Buscar canal") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    // The empty message shows the loading or error status. Once loading has
                    // finished and nothing matches, it shows "Sin canales".
                    if (visibleChannels.isEmpty()) Text(text = loadStatus.value.ifBlank { "Sin canales" }, color = TextMuted, modifier = Modifier.padding(12.dp))
                    LazyColumn(
                        state = channelListState,
                        content = ChannelListContent(visibleChannels, isTv, liveFavoriteUrls, tvChannelIndex, selectedUrl, showOverlay, tvFocusArea, channelBannerText, channelBannerIcon, channelBannerNonce, debugLines, context, liveDataVersion)
                    )
                }
            }
        }

        if (showPlayerMenu.value && !PlaybackPipState.isInPip) {
            Row(modifier = Modifier.align(Alignment.CenterEnd).padding(16.dp)) {
                Column(modifier = Modifier.width(240.dp).background(LivePanel, RoundedCornerShape(10.dp)).padding(8.dp)) {
                    // Five status lines, followed by the newest six debug lines.
                    listOf(
                        "Estado: ${debugState.value} (playWhenReady ${debugPlayWhenReady.value})",
                        "Video: ${debugHasVideo.value} ${debugVideoInfo.value}",
                        "Audio: ${debugHasAudio.value} ${debugAudioInfo.value}",
                        "Buffer: ${debugBuffered.value}  Posición: ${debugPosition.value}",
                        "Error: ${debugLastError.value}  Reintentos: ${debugRetryCount.intValue}"
                    ).plus(debugLines.takeLast(6)).forEach { Text(text = it, color = TextMuted, maxLines = 2) }
                }
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.width(260.dp).background(LivePanel, RoundedCornerShape(14.dp)).padding(8.dp)) {
                    // The highlight shows only on TV. A touch moves the cursor to the row before
                    // running its action, so the cursor and the last used row agree.
                    menuEntries.forEachIndexed { index, (label, action) ->
                        Text(
                            text = label,
                            color = TextMain,
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(if (isTv && playerMenuFocusIndex.intValue == index) NortenoTvFocus else Color.Transparent, RoundedCornerShape(10.dp))
                                .clickable { playerMenuFocusIndex.intValue = index; action() }
                                .padding(12.dp)
                        )
                    }
                }
            }
        }
    }
}

/** Touch layer over the video: swipes change channel or open the lists, vertical drags set brightness and volume, a tap opens the menu. */
@Composable
private fun LiveGestureLayer(
    context: Context,
    activity: Activity,
    visibleChannels: List<Channel>,
    showOverlay: MutableState<Boolean>,
    showPlayerMenu: MutableState<Boolean>,
    selectedUrl: MutableState<String>,
    tvChannelIndex: MutableIntState,
    channelBannerText: MutableState<String>,
    channelBannerIcon: MutableState<String>,
    channelBannerNonce: MutableLongState,
    debugLines: SnapshotStateList<String>,
    playerMenuFocusIndex: MutableIntState,
    menuActivityNonce: MutableLongState,
    brightnessPercent: MutableIntState,
    showBrightnessIndicator: MutableState<Boolean>,
    volumePercent: MutableIntState,
    showVolumeIndicator: MutableState<Boolean>
) {
    val audioManager = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // Highest volume step of the music stream; it is handed to the drag handler together with the
    // volume at drag start.
    val maxVolume = remember { audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) }
    // Plain mutable boxes shared by the drag callbacks. Writing them does not recompose, and
    // remember keeps them across recompositions.
    val totalDragX = remember { Ref.FloatRef() }
    val totalDragY = remember { Ref.FloatRef() }
    val startX = remember { Ref.FloatRef() }
    val decidedGesture = remember { Ref.ObjectRef<String?>() }
    val brightnessStart = remember { Ref.FloatRef() }
    val volumeStart = remember { Ref.IntRef() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(visibleChannels) {
                detectDragGestures(
                    onDragStart = DragStartAction(totalDragX, totalDragY, startX, decidedGesture, brightnessStart, volumeStart, audioManager, activity, context),
                    onDragEnd = DragEndAction(decidedGesture, totalDragX, totalDragY, showOverlay, showPlayerMenu, visibleChannels, selectedUrl, tvChannelIndex, channelBannerText, channelBannerIcon, channelBannerNonce, debugLines),
                    onDragCancel = DragResetAction(totalDragX, totalDragY, decidedGesture),
                    onDrag = DragChangeAction(totalDragX, totalDragY, decidedGesture, startX, this, brightnessStart, maxVolume, volumeStart, audioManager, showOverlay, showPlayerMenu, activity, brightnessPercent, showBrightnessIndicator, volumePercent, showVolumeIndicator)
                )
            }
            .pointerInput(Unit) {
                // A separate detector keyed on Unit, because its action holds only state holders
                // that stay the same.
                detectTapGestures(onTap = OpenPlayerMenuAction(showPlayerMenu, showOverlay, playerMenuFocusIndex, menuActivityNonce))
            }
    )
}
