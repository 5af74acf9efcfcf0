/*
 * Holds the state-changing steps of the live-TV screen as top-level functions. Each one takes
 * Compose state holders by reference and writes to them, so the screen's key handler, touch layer
 * and menu share one implementation. Channel changes set the selected URL and stamp a banner
 * nonce. Menu actions stamp menuActivityNonce and a gesture-text nonce, and the screen's effects
 * keyed on those timestamps run the hide timers. Track choices are read fresh from the player's
 * current tracks on each call and applied through the DefaultTrackSelector's parameters. Reloads
 * only bump counters; the screen rebuilds the player when retryTrigger changes.
 */
package com.norteno.tv.ui

import android.app.Activity
import android.content.Context
import android.provider.Settings
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import kotlin.math.roundToInt

// Logic and state helpers of the live-TV screen (LiveTvScreen.kt) and its fragments.

/** The live category list holds the same id/name/icon records that XtreamApi returns. */
typealias LiveCategory = BrowserCategory

const val ALL_CATEGORY_ID = "__all__"
/**
 * Cap kept by addDebug; the player menu shows only the newest six of these lines.
 */
private const val MAX_DEBUG_LINES = 40
/** Automatic reloads closer together than this are skipped, so a dead stream is not hammered. */
private const val RELOAD_MIN_INTERVAL_MS = 3_000L

/**
 * Matches two or three capitals at the very start, then "|" or ":" with optional spaces. So "AR |
 * Canal" and "USA:Canal" lose their prefix, while "Ar | Canal" keeps it.
 */
private val CountryPrefix = Regex("""^[A-Z]{2,3}\s*[|:]\s*""")
/**
 * Whole-word and case-insensitive, so "hd" is removed too. "HDTV" is kept because no word boundary
 * follows its "HD".
 */
private val QualityTag = Regex("""\b(FHD|UHD|HD|SD|4K)\b""", RegexOption.IGNORE_CASE)
/**
 * Collapses the gaps the removals leave. Worked example: "AR | Canal 7 HD" becomes "Canal 7 HD",
 * then "Canal 7 ", and the final trim gives "Canal 7". If everything is removed, as with a name of
 * just "HD", the trimmed original is kept.
 */
private val Spaces = Regex("""\s+""")

/** Appends a line to the on-screen debug log, keeping only the latest lines. */
fun addDebug(debugLines: SnapshotStateList<String>, line: String) {
    debugLines.add(line)
    // Drops lines from the front so the newest survive; adding a 41st line removes the oldest one.
    while (debugLines.size > MAX_DEBUG_LINES) debugLines.removeAt(0)
}

/**
 * Names a Player playback state for the debug output; any value outside the four known states
 * reads "UNKNOWN".
 */
fun toDebugState(playbackState: Int): String = when (playbackState) {
    Player.STATE_IDLE -> "IDLE"
    Player.STATE_BUFFERING -> "BUFFERING"
    Player.STATE_READY -> "READY"
    Player.STATE_ENDED -> "ENDED"
    else -> "UNKNOWN"
}

/** Display name: no country prefix ("AR | "), no quality tags, single spaces. */
fun cleanChannelName(name: String): String =
    name.trim().replace(CountryPrefix, "").replace(QualityTag, "").replace(Spaces, " ").trim().ifBlank { name.trim() }

/** Shows the banner for channel; a new nonce restarts its hide timer. */
fun showChannelBanner(
    channelBannerText: MutableState<String>,
    channelBannerIcon: MutableState<String>,
    channelBannerNonce: MutableLongState,
    channel: Channel
) {
    // The banner shows the cleaned name, not the raw name from the server.
    channelBannerText.value = cleanChannelName(channel.name)
    channelBannerIcon.value = channel.icon
    // The current time serves as the nonce. The screen's effect keyed on it restarts the 3.5 s
    // hide timer, and it skips the starting value 0.
    channelBannerNonce.longValue = System.currentTimeMillis()
}

/** Shows text in the middle of the screen; a new nonce restarts its hide timer. */
fun showGestureText(gestureOverlayText: MutableState<String>, gestureOverlayNonce: MutableLongState, text: String) {
    gestureOverlayText.value = text
    // Same nonce scheme as the banner; the screen clears this text 2 s after the latest stamp.
    gestureOverlayNonce.longValue = System.currentTimeMillis()
}

/** Applies the category at tvCategoryIndex ("__all__" = none) and moves focus to its channels. */
fun selectCurrentTvCategory(
    categoryItems: List<LiveCategory>,
    tvCategoryIndex: MutableIntState,
    selectedCategoryId: MutableState<String?>,
    tvFocusArea: MutableState<TvFocusArea>,
    tvChannelIndex: MutableIntState,
    debugLines: SnapshotStateList<String>
) {
    // An index outside the list, for example after the category search shrank it, does nothing.
    val category = categoryItems.getOrNull(tvCategoryIndex.intValue) ?: return
    selectedCategoryId.value = category.id.takeIf { it != ALL_CATEGORY_ID }
    // The channel list changes with the new filter, so the cursor goes back to its first row.
    tvChannelIndex.intValue = 0
    tvFocusArea.value = TvFocusArea.CHANNELS
    addDebug(debugLines, "Categoría: ${category.name}")
}

/** Plays the channel offset places from the current one in visibleChannels, wrapping at the ends. */
fun changeChannelByOffset(
    visibleChannels: List<Channel>,
    selectedUrl: MutableState<String>,
    tvChannelIndex: MutableIntState,
    channelBannerText: MutableState<String>,
    channelBannerIcon: MutableState<String>,
    channelBannerNonce: MutableLongState,
    debugLines: SnapshotStateList<String>,
    offset: Int
) {
    if (visibleChannels.isEmpty()) return
    // Starts from the playing channel's position in visibleChannels. When that channel is not in
    // the list, for example after switching category, the TV cursor index is used instead.
    val current = visibleChannels.indexOfFirst { it.url == selectedUrl.value }
        .takeIf { it >= 0 } ?: tvChannelIndex.intValue
    // floorMod keeps the result in range for negative sums. With 5 channels, index 0 and offset -1
    // gives 4, and index 4 and offset 1 gives 0.
    val index = Math.floorMod(current + offset, visibleChannels.size)
    val channel = visibleChannels[index]
    // The cursor follows the playing channel, so the list opens on it next time.
    tvChannelIndex.intValue = index
    selectedUrl.value = channel.url
    showChannelBanner(channelBannerText, channelBannerIcon, channelBannerNonce, channel)
    addDebug(debugLines, "Canal: ${cleanChannelName(channel.name)}")
}

/** Every track of trackType that the current media offers, labelled for the menu. */
private fun trackChoices(exoPlayer: ExoPlayer, trackType: Int): List<TrackChoice> =
    exoPlayer.currentTracks.groups.withIndex().filter { it.value.type == trackType }.flatMap { (groupIndex, group) ->
        (0 until group.length).map { trackIndex ->
            val format = group.getTrackFormat(trackIndex)
            // groupIndex counts every track group of the media, not just those of trackType,
            // because withIndex runs before the filter. isSelected and override index
            // currentTracks.groups with it directly. The fallback name numbers tracks from 1
            // within their group.
            TrackChoice(groupIndex, trackIndex, format.label ?: format.language ?: "Pista ${trackIndex + 1}")
        }
    }

/**
 * Reads the player's current selection, not a saved state, so it also reflects choices the player
 * made by itself.
 */
private fun isSelected(exoPlayer: ExoPlayer, choice: TrackChoice): Boolean =
    exoPlayer.currentTracks.groups[choice.groupIndex].isTrackSelected(choice.trackIndex)

/**
 * Builds an override that pins exactly this one track of its group.
 */
private fun override(exoPlayer: ExoPlayer, choice: TrackChoice) =
    TrackSelectionOverride(exoPlayer.currentTracks.groups[choice.groupIndex].mediaTrackGroup, choice.trackIndex)

/** Recomputes the audio and subtitle labels from the tracks the player has selected. */
fun refreshTrackLabels(
    exoPlayer: ExoPlayer,
    audioLabel: MutableState<String>,
    subtitleEnabled: MutableState<Boolean>,
    subtitleLabel: MutableState<String>
) {
    val audio = trackChoices(exoPlayer, C.TRACK_TYPE_AUDIO)
    // With fewer than two audio tracks the label is "Único", even if one is selected. With two or
    // more but none selected, it is "Único" too.
    audioLabel.value = if (audio.size < 2) "Único" else audio.firstOrNull { isSelected(exoPlayer, it) }?.label ?: "Único"
    val text = trackChoices(exoPlayer, C.TRACK_TYPE_TEXT)
    val selectedText = text.firstOrNull { isSelected(exoPlayer, it) }
    // The flag mirrors the player: it is on only when some text track is selected.
    subtitleEnabled.value = selectedText != null
    subtitleLabel.value = when {
        text.isEmpty() -> "No disponible"
        selectedText != null -> selectedText.label
        else -> "Desactivados"
    }
}

/**
 * Switches to the next audio track in trackChoices order, wrapping after the last, and shows the
 * result in the centre text.
 */
fun cycleAudioTrack(
    exoPlayer: ExoPlayer,
    trackSelector: DefaultTrackSelector,
    audioLabel: MutableState<String>,
    gestureOverlayText: MutableState<String>,
    gestureOverlayNonce: MutableLongState,
    menuActivityNonce: MutableLongState
) {
    // Stamping menuActivityNonce restarts the screen's 8 s menu auto-close timer.
    menuActivityNonce.longValue = System.currentTimeMillis()
    val choices = trackChoices(exoPlayer, C.TRACK_TYPE_AUDIO)
    if (choices.size >= 2) {
        // Worked example with three tracks: if the second is selected, indexOfFirst gives 1 and
        // the next is index 2. If the third is selected, (2+1)%3 gives 0. If none is selected,
        // -1+1 gives 0, the first track.
        val next = choices[(choices.indexOfFirst { isSelected(exoPlayer, it) } + 1) % choices.size]
        // The override replaces any earlier audio override, so only one audio track is pinned at a
        // time.
        trackSelector.setParameters(trackSelector.buildUponParameters().setOverrideForType(override(exoPlayer, next)))
        audioLabel.value = next.label
    }
    // Shown even with fewer than two tracks, then carrying the unchanged label.
    showGestureText(gestureOverlayText, gestureOverlayNonce, "Audio: ${audioLabel.value}")
}

/**
 * Switches subtitles on or off, using only the first text track the media offers.
 */
fun toggleSubtitles(
    exoPlayer: ExoPlayer,
    trackSelector: DefaultTrackSelector,
    gestureOverlayText: MutableState<String>,
    gestureOverlayNonce: MutableLongState,
    menuActivityNonce: MutableLongState,
    subtitleEnabled: MutableState<Boolean>,
    subtitleLabel: MutableState<String>
) {
    menuActivityNonce.longValue = System.currentTimeMillis()
    val choice = trackChoices(exoPlayer, C.TRACK_TYPE_TEXT).firstOrNull()
    // With no text tracks the state is forced to off, whatever it was before.
    if (choice == null) {
        subtitleEnabled.value = false
        subtitleLabel.value = "No disponible"
    } else {
        // Toggles from the stored flag, not from the player's selection; refreshTrackLabels keeps
        // that flag in step with the player.
        val enable = !subtitleEnabled.value
        // Disabling the text type turns subtitles off. When enabling, the disabled flag is cleared
        // and the next step pins the first track.
        val parameters = trackSelector.buildUponParameters().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !enable)
        if (enable) parameters.setOverrideForType(override(exoPlayer, choice))
        // The builder's changes take effect only once they are handed back to the selector here.
        trackSelector.setParameters(parameters)
        subtitleEnabled.value = enable
        subtitleLabel.value = if (enable) choice.label else "Desactivados"
    }
    showGestureText(gestureOverlayText, gestureOverlayNonce, "Subtítulos: ${subtitleLabel.value}")
}

/** Label of an AspectRatioFrameLayout resize mode. */
fun resizeModeLabel(resizeMode: Int): String = when (resizeMode) {
    // FIT and any mode not listed here, such as fixed height, read "Ajustar".
    AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH -> "Ancho completo"
    AspectRatioFrameLayout.RESIZE_MODE_FILL -> "Estirar"
    AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> "Zoom"
    else -> "Ajustar"
}

/** Fit, then zoom, then fill (full width instead of fill in portrait), and back to fit. */
fun cycleResizeMode(
    isPortrait: Boolean,
    resizeMode: MutableIntState,
    gestureOverlayText: MutableState<String>,
    gestureOverlayNonce: MutableLongState,
    menuActivityNonce: MutableLongState
) {
    menuActivityNonce.longValue = System.currentTimeMillis()
    // The third mode depends on orientation: full width in portrait, stretch in landscape.
    val modes = listOf(
        AspectRatioFrameLayout.RESIZE_MODE_FIT,
        AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
        if (isPortrait) AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH else AspectRatioFrameLayout.RESIZE_MODE_FILL
    )
    // Worked example: FIT goes to ZOOM, ZOOM to the third mode, and that back to FIT. A mode
    // missing from the list gives indexOf -1 and wraps to FIT, so turning to portrait while on
    // FILL makes the next press FIT.
    resizeMode.intValue = modes[(modes.indexOf(resizeMode.intValue) + 1) % modes.size]
    showGestureText(gestureOverlayText, gestureOverlayNonce, "Imagen: ${resizeModeLabel(resizeMode.intValue)}")
}

/** Rebuilds the player (retryTrigger) and shows message; skipped when the last reload is too recent. */
fun requestReload(
    lastReloadAt: MutableLongState,
    gestureOverlayText: MutableState<String>,
    gestureOverlayNonce: MutableLongState,
    retryTrigger: MutableIntState,
    debugRetryCount: MutableIntState,
    debugLines: SnapshotStateList<String>,
    message: String
) {
    val now = System.currentTimeMillis()
    // Worked example: with the last reload at t, a request at t+2000 ms is under 3000 and is
    // dropped, without the message. A request at t+3000 goes through. The screen's starting value
    // 0 lets the first request pass.
    if (now - lastReloadAt.longValue < RELOAD_MIN_INTERVAL_MS) return
    lastReloadAt.longValue = now
    showGestureText(gestureOverlayText, gestureOverlayNonce, message)
    // Counter used only for the menu status line and the log line.
    debugRetryCount.intValue += 1
    // retryTrigger is a key of the screen's remembered track selector. Bumping it makes a new
    // selector, and so a new player, for the same URL.
    retryTrigger.intValue += 1
    addDebug(debugLines, "Recarga #${debugRetryCount.intValue}: $message")
}

/** The player menu's reload: never throttled. */
fun reloadCurrentChannel(
    lastReloadAt: MutableLongState,
    gestureOverlayText: MutableState<String>,
    gestureOverlayNonce: MutableLongState,
    retryTrigger: MutableIntState,
    debugRetryCount: MutableIntState,
    debugLines: SnapshotStateList<String>,
    menuActivityNonce: MutableLongState
) {
    menuActivityNonce.longValue = System.currentTimeMillis()
    // Clearing the timestamp makes requestReload's throttle check pass, whatever the last reload
    // time was.
    lastReloadAt.longValue = 0L
    requestReload(lastReloadAt, gestureOverlayText, gestureOverlayNonce, retryTrigger, debugRetryCount, debugLines, "Recargando...")
}

/**
 * Opens the player menu with its cursor on the first entry.
 */
fun openPlayerMenu(
    showPlayerMenu: MutableState<Boolean>,
    showOverlay: MutableState<Boolean>,
    playerMenuFocusIndex: MutableIntState,
    menuActivityNonce: MutableLongState
) {
    showPlayerMenu.value = true
    // The lists are hidden, so this path never shows the menu and the lists together.
    showOverlay.value = false
    playerMenuFocusIndex.intValue = 0
    // Starts the menu's 8 s auto-close timer.
    menuActivityNonce.longValue = System.currentTimeMillis()
}

/** Window brightness as a 0..1 fraction: the window's own value, else the system setting. */
fun getCurrentBrightness(activity: Activity, context: Context): Float {
    // A negative value means the window follows the system brightness.
    val own = activity.window.attributes.screenBrightness
    if (own >= 0f) return own
    // The system setting runs 0..255, so the fallback of 128 gives about 0.50.
    return Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128) / 255f
}

fun setBrightness(activity: Activity, brightnessPercent: MutableIntState, showBrightnessIndicator: MutableState<Boolean>, value: Float) {
    // The lower bound keeps the window from going fully dark; input of 0 or below gives 0.01.
    val brightness = value.coerceIn(0.01f, 1f)
    // Assigning the attributes back to the window is what makes it apply the new value.
    activity.window.attributes = activity.window.attributes.apply { screenBrightness = brightness }
    // Worked example: 0.5 gives 50, and the floor of 0.01 gives 1.
    brightnessPercent.intValue = (brightness * 100f).roundToInt()
    // The screen hides the indicator 1.2 s after the last change.
    showBrightnessIndicator.value = true
}
