/*
 * Plays one stream URL full screen with a Media3 ExoPlayer and draws its own Compose overlay on
 * top: time labels, a seek slider, play/pause, ±10 s seeking, an optional next button and an error
 * panel with retry. PlayerScreen builds the player from streamUrl and retryNonce, so a change to
 * either releases the old player in a DisposableEffect and builds a new one. A 400 ms polling loop
 * copies position and duration into Compose state for the overlay, reports progress to the caller
 * and queues the automatic advance near the end. TV remote keys drive a three-area focus model,
 * while phones use tap, double-tap and long-press gestures. The private helpers below write the
 * shared state holders that restart the overlay's hide timer and the toast's clear timer.
 */
package com.norteno.tv.ui

import android.net.Uri
import android.view.KeyEvent
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.norteno.tv.PlaybackPipState
import kotlinx.coroutines.delay

/**
 * Sent as the User-Agent header on the HTTP requests made through the data source factory below.
 */
private const val PLAYER_USER_AGENT = "NORTENO PLAY"
private val PlayerBg = Color(0xFF000000)
private val PlayerOverlayTop = Color(0xAA07111F)
private val PlayerOverlayBottom = Color(0xDD07111F)
private val PlayerAccent = Color(0xFF00D7FF)
private val PlayerText = Color(0xFFF4F7FB)
private val PlayerMuted = Color(0xFFAAB4C3)
private val PlayerFocused = Color(0xFF143A54)

/**
 * The caller owns navigation: onBack runs for the back key and for both Volver buttons, and onNext
 * is only ever invoked while canGoNext is true. initialPositionMs is applied once per stream on
 * the first READY state. onProgressTick receives (positionMs, durationMs) about every 7 s while
 * the duration is known, and once more when a player is disposed if its duration is known then.
 */
@Composable
fun PlayerScreen(
    streamUrl: String,
    title: String = "Reproduciendo",
    onBack: () -> Unit = {},
    canGoNext: Boolean = false,
    onNext: (() -> Unit)? = null,
    initialPositionMs: Long = 0L,
    onProgressTick: (Long, Long) -> Unit = { _, _ -> },
) {
    val context = LocalContext.current
    val isTv = remember { context.isTelevisionDevice() }
    // Holders made with rememberSaveable survive activity recreation; the plain remember holders
    // keyed on streamUrl reset for each new stream. Focus starts on CONTROLS, so the first OK
    // press on a remote toggles play/pause.
    val focusArea = rememberSaveable { mutableStateOf(PlayerFocusArea.CONTROLS) }
    val showOverlay = rememberSaveable { mutableStateOf(true) }
    val progressFraction = rememberSaveable { mutableFloatStateOf(0f) }
    val sliderValue = rememberSaveable { mutableFloatStateOf(0f) }
    val isDraggingSlider = rememberSaveable { mutableStateOf(false) }
    val currentPositionLabel = rememberSaveable { mutableStateOf("00:00") }
    val durationLabel = rememberSaveable { mutableStateOf("--:--") }
    val isPlayingState = rememberSaveable { mutableStateOf(false) }
    // Both nonces hold System.currentTimeMillis() values. Only their change matters, because a
    // change restarts the LaunchedEffect keyed on them. The value 0 means "never set", so the
    // first composition starts no timer.
    val overlayNonce = rememberSaveable { mutableLongStateOf(0L) }
    val actionToast = rememberSaveable { mutableStateOf("") }
    val actionToastNonce = rememberSaveable { mutableLongStateOf(0L) }
    // Keyed on streamUrl so each new stream gets a fresh flag. While it is true, it blocks both
    // auto-advance paths: the STATE_ENDED listener and the near-end check in the polling loop.
    // Those paths can therefore trigger onNext at most once per stream.
    val autoNextTriggered = rememberSaveable(streamUrl) { mutableStateOf(false) }
    // Keyed on streamUrl but not on retryNonce, which is why retryPlayback clears it by hand
    // before the player is rebuilt.
    val hasAppliedResumeSeek = remember(streamUrl) { mutableStateOf(false) }
    val playbackError = remember(streamUrl) { mutableStateOf<String?>(null) }
    // Each increment rebuilds the track selector, load control and player, because all three are
    // keyed on it.
    val retryNonce = remember { mutableIntStateOf(0) }
    // Set by the auto-advance paths and consumed by the effect below.
    val pendingAutoNext = remember(streamUrl) { mutableStateOf(false) }

    // Avanza al siguiente tras una breve pausa
    LaunchedEffect(pendingAutoNext.value) {
        // Runs each time the flag flips. After 400 ms it clears the flag and calls onNext. If the
        // screen leaves composition within those 400 ms, the coroutine is cancelled and onNext is
        // not called.
        if (pendingAutoNext.value) {
            delay(400)
            pendingAutoNext.value = false
            onNext?.invoke()
        }
    }

    // Not keyed, so one HTTP factory serves every player built here, including players rebuilt by
    // a retry or a new streamUrl. Connecting may take up to 30 s and each read up to 120 s.
    // Redirects that switch between http and https are followed.
    val httpDataSourceFactory = remember {
        DefaultHttpDataSource.Factory()
            .setUserAgent(PLAYER_USER_AGENT)
            .setConnectTimeoutMs(30_000)
            .setReadTimeoutMs(120_000)
            .setAllowCrossProtocolRedirects(true)
    }
    // Also shared across rebuilt players; it loads its data through the HTTP factory above.
    val mediaSourceFactory = remember {
        DefaultMediaSourceFactory(httpDataSourceFactory)
    }
    // The selector and the load control are keyed as exoPlayer below: each serves a single player.
    val trackSelector = remember(retryNonce.intValue, streamUrl) {
        // Adaptive selection may switch between video formats of different MIME types and may make
        // switches that are not seamless. Neither the highest nor the lowest bitrate is forced.
        DefaultTrackSelector(context).apply {
            setParameters(
                buildUponParameters()
                    .setForceHighestSupportedBitrate(false)
                    .setForceLowestBitrate(false)
                    .setAllowVideoMixedMimeTypeAdaptiveness(true)
                    .setAllowVideoNonSeamlessAdaptiveness(true)
                    .build()
            )
        }
    }
    val loadControl = remember(retryNonce.intValue, streamUrl) {
        // In order, the values mean: keep at least 12 s buffered, buffer at most 45 s, start
        // playback once 2 s are buffered, and resume after a rebuffer once 5 s are buffered.
        DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                12_000,
                45_000,
                2_000,
                5_000
            )
            .build()
    }
    // The player is prepared as soon as it is built during composition, with playWhenReady already
    // set, so playback begins without any user action. A new retryNonce or streamUrl yields a new
    // instance, and the DisposableEffect keyed on exoPlayer releases the previous one.
    val exoPlayer = remember(retryNonce.intValue, streamUrl) {
        ExoPlayer.Builder(context)
            .setTrackSelector(trackSelector)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(loadControl)
            .build()
            .apply {
                // MIME hints come from substring checks on the lowercased URL, and the first
                // matching branch wins. For example, "clip.m3u8?part=.ts" is treated as HLS
                // because .m3u8 is tested first. When nothing matches, no MIME type is set and the
                // media source factory works from the URI alone.
                val lower = streamUrl.lowercase()
                val mediaItem = MediaItem.Builder().setUri(Uri.parse(streamUrl)).apply {
                    when {
                        lower.contains(".m3u8") -> setMimeType("application/x-mpegURL")
                        lower.contains(".mpd") -> setMimeType("application/dash+xml")
                        lower.contains(".ts") -> setMimeType("video/mp2t")
                        lower.contains(".mp4") -> setMimeType("video/mp4")
                        lower.contains(".mkv") -> setMimeType("video/x-unknown")
                    }
                }.build()
                setMediaItem(mediaItem)
                prepare()
                // Arranca en cuanto haya datos
                playWhenReady = true
            }
    }

    BackHandler { onBack() }

    val lifecycleOwner = LocalLifecycleOwner.current

    DisposableEffect(Unit, effect = PlaybackPipEffect)

    // En PiP se ocultan los controles
    LaunchedEffect(PlaybackPipState.isInPip) {
        // Only entering PiP changes the overlay here. Leaving PiP keeps it hidden until a key, tap
        // or control shows it again.
        if (PlaybackPipState.isInPip) {
            showOverlay.value = false
        }
    }

    // Keyed on the player so the observer always controls the current instance. On a rebuild,
    // Compose disposes the old observer before the new one is added.
    DisposableEffect(lifecycleOwner, exoPlayer) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // En PiP el video sigue; no pausar
                Lifecycle.Event.ON_STOP -> {
                    if (!PlaybackPipState.isInPip) exoPlayer.pause()
                }
                // ON_START always calls play(), so a stream the user paused before the app went to
                // the background resumes on return.
                Lifecycle.Event.ON_START -> exoPlayer.play()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    DisposableEffect(exoPlayer) {
        // Keeps the overlay and the error panel in step with player events. The polling loop also
        // refreshes isPlayingState, so either path may update it.
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                isPlayingState.value = isPlaying
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY) {
                    // Reaching READY clears any message, including the 25 s timeout text, once the
                    // stream finally plays.
                    playbackError.value = null
                    // The resume seek waits for the first READY state and runs once per stream or
                    // retry. The flag blocks it on later READY states, such as after rebuffering
                    // or a user seek. With initialPositionMs = 0, no seek is made.
                    if (!hasAppliedResumeSeek.value && initialPositionMs > 0L) {
                        hasAppliedResumeSeek.value = true
                        exoPlayer.seekTo(initialPositionMs)
                    }
                }
                // Covers streams that end without passing the loop's near-end test, for example a
                // 20 s clip, because the loop requires a duration above 30 s.
                if (playbackState == Player.STATE_ENDED && canGoNext && onNext != null &&
                    !autoNextTriggered.value
                ) {
                    autoNextTriggered.value = true
                    pendingAutoNext.value = true
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // The error message becomes the panel text, or the error code name when the
                // message is null. Any non-null value shows the Retry/Back panel.
                playbackError.value = error.message ?: error.errorCodeName
            }
        }
        exoPlayer.addListener(listener)
        onDispose {
            // Progress is read and reported before release(), so the caller gets this player's
            // final position whether the screen closes, the stream changes or a retry rebuilds the
            // player. Nothing is reported when the duration is not positive.
            val durationMs = exoPlayer.duration
            if (durationMs > 0L) {
                onProgressTick(exoPlayer.currentPosition.coerceAtLeast(0L), durationMs)
            }
            exoPlayer.removeListener(listener)
            exoPlayer.release()
        }
    }

    // Polls the player every 400 ms for as long as this player instance lives. The coroutine is
    // cancelled when exoPlayer changes or the screen leaves composition, and tick starts again at
    // 0 for each new player.
    LaunchedEffect(exoPlayer) {
        var tick = 0
        while (true) {
            // An unknown duration, which ExoPlayer reports as a negative value, becomes 0. That
            // turns off the fraction, the duration label, progress reports and auto-advance.
            // Example: 90 000 ms into a 360 000 ms stream gives a fraction of 0.25.
            val durationMs = exoPlayer.duration.takeIf { it > 0 } ?: 0L
            val currentMs = exoPlayer.currentPosition.coerceAtLeast(0L)
            progressFraction.value = if (durationMs > 0) {
                (currentMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
            } else {
                0f
            }
            // While the user drags, the slider keeps the finger's value, and the position label
            // shows that target instead of the playback position.
            if (!isDraggingSlider.value) {
                sliderValue.value = progressFraction.value
            }
            currentPositionLabel.value = if (isDraggingSlider.value && durationMs > 0) {
                formatMillis((sliderValue.value * durationMs).toLong())
            } else {
                formatMillis(currentMs)
            }
            durationLabel.value = if (durationMs > 0) formatMillis(durationMs) else "--:--"
            isPlayingState.value = exoPlayer.isPlaying
            tick++
            // Cada 18 ticks (~7 s) se informa el progreso.
            if (tick % 18 == 0 && durationMs > 0L) {
                // With a 400 ms delay, 18 ticks take about 7.2 s plus the time spent in each pass.
                onProgressTick(currentMs, durationMs)
            }
            // Cerca del final, si hay siguiente, se encola el avance automático.
            if (canGoNext && onNext != null && !autoNextTriggered.value &&
                durationMs > 30_000L && currentMs >= durationMs - 2_000L
            ) {
                // Example: for a 60 000 ms stream, this fires once the position reaches 58 000 ms.
                // Streams of 30 s or less, or with an unknown duration, never match here and
                // depend on STATE_ENDED instead.
                autoNextTriggered.value = true
                pendingAutoNext.value = true
            }
            delay(400)
        }
    }

    // Aviso si no carga en 25 s: panel con Reintentar / Volver
    LaunchedEffect(exoPlayer) {
        // The check runs once per player, 25 s after it is built. It only sets a message when the
        // player is still buffering at the start and no real error has been reported, so a stream
        // that played, rebuffers or ended keeps going and a PlaybackException text is never overwritten.
        delay(25_000)
        if (exoPlayer.playbackState == Player.STATE_BUFFERING && exoPlayer.currentPosition == 0L &&
            playbackError.value == null
        ) {
            playbackError.value = "Está tardando demasiado en cargar. Probá reintentar."
        }
    }

    // Each new nonce value cancels the running wait and starts a fresh 3.5 s one, so every
    // interaction extends the overlay. On TV the overlay then hides only when focus is on CONTROLS
    // or NEXT, so it stays up while BACK is focused. On phones it stays up while the slider is
    // being dragged.
    LaunchedEffect(overlayNonce.longValue) {
        if (overlayNonce.longValue != 0L) {
            delay(3500)
            if (isTv && (focusArea.value == PlayerFocusArea.CONTROLS || focusArea.value == PlayerFocusArea.NEXT)) {
                showOverlay.value = false
            }
            if (!isTv && !isDraggingSlider.value) {
                showOverlay.value = false
            }
        }
    }

    // Clears the toast 1.2 s after the last showAction call. A newer call restarts the wait, so
    // rapid seeks keep one toast on screen showing the latest text.
    LaunchedEffect(actionToastNonce.longValue) {
        if (actionToastNonce.longValue != 0L) {
            delay(1200)
            actionToast.value = ""
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PlayerBg)
            .onPreviewKeyEvent { event ->
                if (!isTv) return@onPreviewKeyEvent false
                // Handled in the preview pass, so remote keys are seen here before any child.
                // Returning true consumes a key and false passes it on. Only ACTION_DOWN is acted
                // on, so ACTION_UP events pass through. A held key sends repeated ACTION_DOWN
                // events, so holding LEFT or RIGHT keeps seeking.
                val nativeEvent = event.nativeKeyEvent
                if (nativeEvent.action != KeyEvent.ACTION_DOWN) return@onPreviewKeyEvent false
                when (nativeEvent.keyCode) {
                    KeyEvent.KEYCODE_BACK -> {
                        onBack()
                        true
                    }
                    // UP from NEXT returns to CONTROLS; from CONTROLS or BACK it lands on BACK.
                    // This branch shows the overlay without touching overlayNonce, so it starts no
                    // new hide timer.
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        showOverlay.value = true
                        focusArea.value = when (focusArea.value) {
                            PlayerFocusArea.NEXT -> PlayerFocusArea.CONTROLS
                            else -> PlayerFocusArea.BACK
                        }
                        true
                    }
                    // DOWN walks BACK → CONTROLS → NEXT and restarts the hide timer. NEXT is
                    // reachable only when canGoNext is true. The when lists all three focus areas
                    // without an else, so a new area has to be added here.
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        showOverlay.value = true
                        focusArea.value = when (focusArea.value) {
                            PlayerFocusArea.NEXT -> PlayerFocusArea.NEXT
                            PlayerFocusArea.BACK -> PlayerFocusArea.CONTROLS
                            PlayerFocusArea.CONTROLS -> if (canGoNext) PlayerFocusArea.NEXT else PlayerFocusArea.CONTROLS
                        }
                        overlayNonce.longValue = System.currentTimeMillis()
                        true
                    }
                    // LEFT while BACK is focused is not consumed, so the event continues to other
                    // handlers.
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        showOverlay.value = true
                        when (focusArea.value) {
                            PlayerFocusArea.NEXT -> {
                                focusArea.value = PlayerFocusArea.CONTROLS
                                true
                            }
                            PlayerFocusArea.CONTROLS -> {
                                seekBy(exoPlayer, showOverlay, overlayNonce, actionToast, actionToastNonce, -10_000L)
                                true
                            }
                            else -> false
                        }
                    }
                    // RIGHT acts only on CONTROLS; from NEXT or BACK the key is passed on. RIGHT
                    // never moves focus to NEXT; only DOWN reaches it.
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        showOverlay.value = true
                        when (focusArea.value) {
                            PlayerFocusArea.CONTROLS -> {
                                seekBy(exoPlayer, showOverlay, overlayNonce, actionToast, actionToastNonce, 10_000L)
                                true
                            }
                            else -> false
                        }
                    }
                    // OK and Enter act on the focused area. The three CONTROLS buttons share one
                    // focus area, so LEFT and RIGHT stand in for the -10s and +10s buttons while
                    // OK presses play/pause.
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        showOverlay.value = true
                        when (focusArea.value) {
                            PlayerFocusArea.NEXT -> goNext(canGoNext, onNext, actionToast, actionToastNonce)
                            PlayerFocusArea.BACK -> onBack()
                            PlayerFocusArea.CONTROLS ->
                                togglePlayPause(exoPlayer, actionToast, actionToastNonce, showOverlay, overlayNonce)
                        }
                        true
                    }
                    // N and MEDIA_NEXT skip ahead without needing NEXT focus. When there is no
                    // next item, the key is passed on.
                    KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_MEDIA_NEXT -> {
                        if (canGoNext) {
                            goNext(canGoNext, onNext, actionToast, actionToastNonce)
                            true
                        } else {
                            false
                        }
                    }
                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                        togglePlayPause(exoPlayer, actionToast, actionToastNonce, showOverlay, overlayNonce)
                        true
                    }
                    else -> {
                        // Any other key brings the overlay back and restarts its timer, but the
                        // key itself is still passed on.
                        reviveOverlay(showOverlay, overlayNonce)
                        false
                    }
                }
            }
            .then(
                // En el celular, gestos táctiles sobre el video
                if (!isTv) {
                    // pointerInput restarts its gesture detector when exoPlayer, canGoNext or
                    // onNext change, so the lambdas use the current player and callback. A
                    // double-tap seeks by which side was touched: x below half the width goes back
                    // 10 s. A long press calls goNext, which does nothing when there is no next
                    // item. A single tap hides the overlay with no timer, or shows it and starts
                    // the timer.
                    Modifier.pointerInput(exoPlayer, canGoNext, onNext) {
                        detectTapGestures(
                            onDoubleTap = { offset ->
                                seekBy(
                                    exoPlayer,
                                    showOverlay,
                                    overlayNonce,
                                    actionToast,
                                    actionToastNonce,
                                    if (offset.x < size.width / 2f) -10_000L else 10_000L
                                )
                            },
                            onLongPress = {
                                goNext(canGoNext, onNext, actionToast, actionToastNonce)
                            },
                            onTap = {
                                if (showOverlay.value) {
                                    showOverlay.value = false
                                } else {
                                    reviveOverlay(showOverlay, overlayNonce)
                                }
                            }
                        )
                    }
                } else Modifier
            )
            .focusable()
    ) {
        // factory runs only once, so update rebinds the view to each player rebuilt after a retry
        // or stream change. The built-in controller is off because the Compose overlay supplies
        // the controls. The buffering spinner shows whenever the player buffers.
        AndroidView(
            factory = {
                PlayerView(context).apply {
                    player = exoPlayer
                    useController = false
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { it.player = exoPlayer }
        )

        // Drawn above the video: the top bar holds Volver and the title, and the bottom bar holds
        // the labels, slider and buttons. On TV each button's colors come from focusArea, which
        // the key handler updates.
        AnimatedVisibility(
            visible = showOverlay.value,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    PlayerOverlayTop,
                                    Color.Transparent
                                )
                            )
                        )
                        .padding(16.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Button(
                            onClick = onBack,
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (focusArea.value == PlayerFocusArea.BACK && isTv) {
                                    PlayerFocused
                                } else {
                                    Color.Black.copy(alpha = 0.45f)
                                },
                                contentColor = PlayerText
                            )
                        ) { Text(text = "Volver") }

                        Text(
                            text = title,
                            color = PlayerText,
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                }

                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.Transparent,
                                    PlayerOverlayBottom
                                )
                            )
                        )
                        .padding(18.dp)
                ) {
                    Column {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text(
                                text = currentPositionLabel.value,
                                color = PlayerMuted
                            )
                            Text(
                                text = durationLabel.value,
                                color = PlayerMuted
                            )
                        }

                        Spacer(Modifier.width(1.dp))

                        // onValueChange marks a drag so the polling loop stops overwriting
                        // sliderValue. The seek happens only when the drag ends.
                        Slider(
                            value = sliderValue.value,
                            onValueChange = {
                                isDraggingSlider.value = true
                                sliderValue.value = it
                            },
                            onValueChangeFinished = {
                                val durationMs = exoPlayer.duration
                                if (durationMs > 0L) {
                                    // Example: releasing at 0.25 on a 3 600 000 ms stream seeks to
                                    // 900 000 ms and shows "15:00" at once, before the next poll.
                                    // With an unknown duration no seek is made, but the drag flag
                                    // is still cleared and the timer restarted.
                                    val targetMs = (sliderValue.value * durationMs).toLong()
                                    exoPlayer.seekTo(targetMs)
                                    progressFraction.value = sliderValue.value
                                    currentPositionLabel.value = formatMillis(targetMs)
                                }
                                isDraggingSlider.value = false
                                showOverlay.value = true
                                overlayNonce.longValue = System.currentTimeMillis()
                            },
                            colors = SliderDefaults.colors(
                                thumbColor = PlayerAccent,
                                activeTrackColor = PlayerAccent,
                                inactiveTrackColor = Color.White.copy(alpha = 0.18f)
                            )
                        )

                        Spacer(Modifier.width(1.dp))

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = if (isPlayingState.value) "Reproduciendo" else "Pausado",
                                color = PlayerText
                            )

                            Row(
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // On TV these three buttons all highlight together when focus is
                                // on CONTROLS. Play/pause uses the accent color, so it stands out
                                // from the two seek buttons.
                                Button(
                                    onClick = {
                                        seekBy(exoPlayer, showOverlay, overlayNonce, actionToast, actionToastNonce, -10_000L)
                                    },
                                    shape = RoundedCornerShape(14.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = if (focusArea.value == PlayerFocusArea.CONTROLS && isTv) {
                                            PlayerFocused
                                        } else {
                                            Color.Black.copy(alpha = 0.45f)
                                        },
                                        contentColor = PlayerText
                                    )
                                ) { Text(text = "-10s") }

                                Button(
                                    onClick = {
                                        togglePlayPause(exoPlayer, actionToast, actionToastNonce, showOverlay, overlayNonce)
                                    },
                                    shape = RoundedCornerShape(14.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = if (focusArea.value == PlayerFocusArea.CONTROLS && isTv) {
                                            PlayerAccent
                                        } else {
                                            Color.Black.copy(alpha = 0.45f)
                                        },
                                        contentColor = if (focusArea.value == PlayerFocusArea.CONTROLS && isTv) {
                                            Color.Black
                                        } else {
                                            PlayerText
                                        }
                                    )
                                ) { Text(text = if (isPlayingState.value) "Pausa" else "Reproducir") }

                                // Present only when canGoNext is true, the same condition under
                                // which DOWN moves focus from CONTROLS to NEXT.
                                if (canGoNext) {
                                    Button(
                                        onClick = {
                                            goNext(canGoNext, onNext, actionToast, actionToastNonce)
                                        },
                                        shape = RoundedCornerShape(14.dp),
                                        colors = ButtonDefaults.buttonColors(
                                            containerColor = if (focusArea.value == PlayerFocusArea.NEXT && isTv) {
                                                PlayerAccent
                                            } else {
                                                Color(0xFF1E8E5A)
                                            },
                                            contentColor = if (focusArea.value == PlayerFocusArea.NEXT && isTv) {
                                                Color.Black
                                            } else {
                                                PlayerText
                                            }
                                        )
                                    ) { Text(text = "Siguiente") }
                                }

                                Button(
                                    onClick = {
                                        seekBy(exoPlayer, showOverlay, overlayNonce, actionToast, actionToastNonce, 10_000L)
                                    },
                                    shape = RoundedCornerShape(14.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = if (focusArea.value == PlayerFocusArea.CONTROLS && isTv) {
                                            PlayerFocused
                                        } else {
                                            Color.Black.copy(alpha = 0.45f)
                                        },
                                        contentColor = PlayerText
                                    )
                                ) { Text(text = "+10s") }
                            }
                        }
                    }
                }
            }
        }

        // Visible while actionToast is not blank. The effect keyed on actionToastNonce empties the
        // text to hide it.
        AnimatedVisibility(
            visible = actionToast.value.isNotBlank(),
            modifier = Modifier.align(Alignment.Center),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            Box(
                modifier = Modifier
                    .background(Color.Black.copy(alpha = 0.72f), RoundedCornerShape(18.dp))
                    .padding(horizontal = 18.dp, vertical = 10.dp)
            ) {
                Text(
                    text = actionToast.value,
                    color = PlayerText,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }

        // Drawn last, so it covers the video and the overlay while playbackError is non-null. It
        // stays until a READY state or Retry clears the error.
        playbackError.value?.let { errorText ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.82f)),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = errorText,
                        color = PlayerText,
                        style = MaterialTheme.typography.titleMedium,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(18.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        // Retry clears the error and bumps retryNonce, which rebuilds the player
                        // from streamUrl and reapplies initialPositionMs. The old player reports
                        // the position it reached through onProgressTick when it is disposed,
                        // provided its duration is known.
                        Button(
                            onClick = {
                                retryPlayback(playbackError, hasAppliedResumeSeek, retryNonce)
                            },
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = PlayerAccent,
                                contentColor = Color.Black
                            )
                        ) { Text(text = "Reintentar") }

                        Button(
                            onClick = onBack,
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color.White.copy(alpha = 0.12f),
                                contentColor = PlayerText
                            )
                        ) { Text(text = "Volver") }
                    }
                }
            }
        }
    }
}

// PlayerScreen's top-level helpers: reads and writes of the screen's state holders, plus the
// seek, play/pause, retry and time-formatting logic.

private fun readFocusArea(focusArea: MutableState<PlayerFocusArea>): PlayerFocusArea = focusArea.value

private fun writeFocusArea(focusArea: MutableState<PlayerFocusArea>, value: PlayerFocusArea) {
    focusArea.value = value
}

private fun readShowOverlay(showOverlay: MutableState<Boolean>): Boolean = showOverlay.value

private fun writeShowOverlay(showOverlay: MutableState<Boolean>, value: Boolean) {
    showOverlay.value = value
}

private fun readProgressFraction(progressFraction: MutableFloatState): Float = progressFraction.floatValue

private fun writeProgressFraction(progressFraction: MutableFloatState, value: Float) {
    progressFraction.floatValue = value
}

private fun readSliderValue(sliderValue: MutableFloatState): Float = sliderValue.floatValue

private fun writeSliderValue(sliderValue: MutableFloatState, value: Float) {
    sliderValue.floatValue = value
}

private fun writeIsDraggingSlider(isDraggingSlider: MutableState<Boolean>, value: Boolean) {
    isDraggingSlider.value = value
}

private fun readIsDraggingSlider(isDraggingSlider: MutableState<Boolean>): Boolean = isDraggingSlider.value

private fun readCurrentPositionLabel(currentPositionLabel: MutableState<String>): String = currentPositionLabel.value

private fun writeCurrentPositionLabel(currentPositionLabel: MutableState<String>, value: String) {
    currentPositionLabel.value = value
}

private fun readDurationLabel(durationLabel: MutableState<String>): String = durationLabel.value

private fun writeDurationLabel(durationLabel: MutableState<String>, value: String) {
    durationLabel.value = value
}

private fun readIsPlayingState(isPlayingState: MutableState<Boolean>): Boolean = isPlayingState.value

private fun writeIsPlayingState(isPlayingState: MutableState<Boolean>, value: Boolean) {
    isPlayingState.value = value
}

private fun readOverlayNonce(overlayNonce: MutableLongState): Long = overlayNonce.longValue

private fun writeOverlayNonce(overlayNonce: MutableLongState, value: Long) {
    overlayNonce.longValue = value
}

private fun readActionToast(actionToast: MutableState<String>): String = actionToast.value

private fun writeActionToast(actionToast: MutableState<String>, value: String) {
    actionToast.value = value
}

private fun readActionToastNonce(actionToastNonce: MutableLongState): Long = actionToastNonce.longValue

private fun writeActionToastNonce(actionToastNonce: MutableLongState, value: Long) {
    actionToastNonce.longValue = value
}

private fun readAutoNextTriggered(autoNextTriggered: MutableState<Boolean>): Boolean = autoNextTriggered.value

private fun writeAutoNextTriggered(autoNextTriggered: MutableState<Boolean>, value: Boolean) {
    autoNextTriggered.value = value
}

private fun readHasAppliedResumeSeek(hasAppliedResumeSeek: MutableState<Boolean>): Boolean = hasAppliedResumeSeek.value

private fun writeHasAppliedResumeSeek(hasAppliedResumeSeek: MutableState<Boolean>, value: Boolean) {
    hasAppliedResumeSeek.value = value
}

private fun readPlaybackError(playbackError: MutableState<String?>): String? = playbackError.value

private fun writePlaybackError(playbackError: MutableState<String?>, value: String?) {
    playbackError.value = value
}

private fun readRetryNonce(retryNonce: MutableIntState): Int = retryNonce.intValue

private fun writeRetryNonce(retryNonce: MutableIntState, value: Int) {
    retryNonce.intValue = value
}

private fun readPendingAutoNext(pendingAutoNext: MutableState<Boolean>): Boolean = pendingAutoNext.value

private fun writePendingAutoNext(pendingAutoNext: MutableState<Boolean>, value: Boolean) {
    pendingAutoNext.value = value
}

/**
 * Shows the overlay and stamps a new nonce, which restarts the 3.5 s hide timer in PlayerScreen.
 */
private fun reviveOverlay(
    showOverlay: MutableState<Boolean>,
    overlayNonce: MutableLongState
) {
    writeShowOverlay(showOverlay, true)
    writeOverlayNonce(overlayNonce, System.currentTimeMillis())
}

/**
 * Sets the toast text and stamps its nonce, restarting the 1.2 s clear timer so the newest text
 * gets the full time.
 */
private fun showAction(
    actionToast: MutableState<String>,
    actionToastNonce: MutableLongState,
    text: String
) {
    writeActionToast(actionToast, text)
    writeActionToastNonce(actionToastNonce, System.currentTimeMillis())
}

/**
 * Seeks relative to the current position, then shows the overlay and a toast.
 */
private fun seekBy(
    exoPlayer: ExoPlayer,
    showOverlay: MutableState<Boolean>,
    overlayNonce: MutableLongState,
    actionToast: MutableState<String>,
    actionToastNonce: MutableLongState,
    ms: Long
) {
    // An unknown duration leaves no upper bound, so only the lower clamp applies. Examples: at 4
    // 000 ms, ms = -10 000 gives -6 000, which clamps to 0; at 55 000 ms of a 60 000 ms stream,
    // +10 000 clamps to 60 000.
    val duration = exoPlayer.duration.takeIf { it > 0L } ?: Long.MAX_VALUE
    val target = (exoPlayer.currentPosition + ms).coerceIn(0L, duration)
    exoPlayer.seekTo(target)
    reviveOverlay(showOverlay, overlayNonce)
    // The toast text depends only on the sign of ms; every caller in this file passes ±10 000.
    showAction(actionToast, actionToastNonce, if (ms >= 0) "+10s" else "-10s")
}

/**
 * Chooses by isPlaying, not playWhenReady. While the player buffers with playWhenReady set,
 * isPlaying is false, so a press calls play() and shows "Reproduciendo" instead of pausing. In
 * both branches the overlay's hide timer restarts.
 */
private fun togglePlayPause(
    exoPlayer: ExoPlayer,
    actionToast: MutableState<String>,
    actionToastNonce: MutableLongState,
    showOverlay: MutableState<Boolean>,
    overlayNonce: MutableLongState
) {
    if (exoPlayer.isPlaying) {
        exoPlayer.pause()
        showAction(actionToast, actionToastNonce, "Pausado")
    } else {
        exoPlayer.play()
        showAction(actionToast, actionToastNonce, "Reproduciendo")
    }
    reviveOverlay(showOverlay, overlayNonce)
}

private fun seekToFraction(
    exoPlayer: ExoPlayer,
    sliderValue: MutableFloatState,
    progressFraction: MutableFloatState,
    currentPositionLabel: MutableState<String>,
    showOverlay: MutableState<Boolean>,
    overlayNonce: MutableLongState,
    fraction: Float
) {
    val duration = exoPlayer.duration
    if (duration <= 0L) {
        return
    }
    val safe = fraction.coerceIn(0f, 1f)
    val target = (safe * duration).toLong()
    exoPlayer.seekTo(target)
    writeSliderValue(sliderValue, safe)
    writeProgressFraction(progressFraction, readSliderValue(sliderValue))
    writeCurrentPositionLabel(currentPositionLabel, formatMillis(target))
    reviveOverlay(showOverlay, overlayNonce)
}

/**
 * The resume flag has to be cleared because it is keyed on streamUrl alone; otherwise the rebuilt
 * player would skip the seek to initialPositionMs. The nonce increment is what triggers the
 * rebuild, through the remember keys in PlayerScreen.
 */
private fun retryPlayback(
    playbackError: MutableState<String?>,
    hasAppliedResumeSeek: MutableState<Boolean>,
    retryNonce: MutableIntState
) {
    writePlaybackError(playbackError, null)
    writeHasAppliedResumeSeek(hasAppliedResumeSeek, false)
    writeRetryNonce(retryNonce, readRetryNonce(retryNonce) + 1)
}

/**
 * Shared by the Siguiente button, the NEXT focus area, the N and MEDIA_NEXT keys and long press.
 * It calls onNext at once, without the 400 ms delay or the autoNextTriggered flag that
 * auto-advance uses.
 */
private fun goNext(
    canGoNext: Boolean,
    onNext: (() -> Unit)?,
    actionToast: MutableState<String>,
    actionToastNonce: MutableLongState
) {
    // Both checks are needed, because canGoNext and onNext are separate parameters: either one can
    // be set while the other is not.
    if (!canGoNext || onNext == null) {
        return
    }
    showAction(actionToast, actionToastNonce, "Siguiente")
    onNext()
}

/**
 * Formats milliseconds as mm:ss, or as h:mm:ss once an hour is reached, with hours unpadded.
 * Examples: 65 000 gives "01:05", and 3 725 000 gives 3 725 s, which is "1:02:05". Integer
 * division drops partial seconds, and negative input clamps to "00:00".
 */
private fun formatMillis(value: Long): String {
    val totalSeconds = (value / 1000L).coerceAtLeast(0L)
    val hours = totalSeconds / 3600L
    val minutes = (totalSeconds % 3600L) / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0L) {
        "%d:%02d:%02d".format(hours, minutes, seconds)
    } else {
        "%02d:%02d".format(minutes, seconds)
    }
}
