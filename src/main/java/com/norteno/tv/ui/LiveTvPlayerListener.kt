/*
 * Copies ExoPlayer events into Compose state used by the debug display and the track labels, and
 * reacts to playback errors. State and playWhenReady changes are stored and also appended as lines
 * through addDebug. Track changes recompute the audio and subtitle labels. Errors are summarised
 * into one string, logged, and then handed to requestReload together with the retry counters and
 * the overlay message state.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

class LiveTvPlayerListener(
    private val debugState: MutableState<String>,
    private val debugLines: SnapshotStateList<String>,
    private val debugPlayWhenReady: MutableState<Boolean>,
    private val exoPlayer: ExoPlayer,
    private val audioLabel: MutableState<String>,
    private val subtitleEnabled: MutableState<Boolean>,
    private val subtitleLabel: MutableState<String>,
    private val debugLastError: MutableState<String>,
    private val lastReloadAt: MutableLongState,
    private val gestureOverlayText: MutableState<String>,
    private val gestureOverlayNonce: MutableLongState,
    private val retryTrigger: MutableIntState,
    private val debugRetryCount: MutableIntState
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // The state is stored first, so the debug line reads the converted text and not the raw
        // number.
        debugState.value = toDebugState(playbackState)
        addDebug(debugLines, "State -> ${debugState.value}")
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        debugPlayWhenReady.value = playWhenReady
        addDebug(debugLines, "playWhenReady -> $playWhenReady")
    }

    override fun onTracksChanged(tracks: Tracks) {
        // The labels are read from exoPlayer, not from the tracks argument.
        refreshTrackLabels(
            exoPlayer,
            audioLabel,
            subtitleEnabled,
            subtitleLabel
        )
    }

    override fun onPlayerError(error: PlaybackException) {
        // Parts are joined with " | ". A null or blank message or cause message is skipped, so an
        // error that has only a code name yields just that name.
        val details = buildString {
            append(error.errorCodeName)
            if (!error.message.isNullOrBlank()) append(" | ${error.message}")
            val cause = error.cause
            if (cause?.message?.isNotBlank() == true) append(" | cause: ${cause.message}")
        }
        debugLastError.value = details
        addDebug(debugLines, "ERROR -> ${debugLastError.value}")
        // This call comes after the error is stored, so debugLastError already holds this error
        // when requestReload runs.
        requestReload(
            lastReloadAt,
            gestureOverlayText,
            gestureOverlayNonce,
            retryTrigger,
            debugRetryCount,
            debugLines,
            message = "Reconectando..."
        )
    }
}
