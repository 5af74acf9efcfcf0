package com.norteno.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

/**
 * Mirrors player events into Compose state for debug output and track labels, and requests a
 * reload after any player error.
 */
class LiveTvPlayerListener(
    private val debugStateDelegate: MutableState<String>,
    private val debugLines: SnapshotStateList<String>,
    private val debugPlayWhenReadyDelegate: MutableState<Boolean>,
    private val exoPlayer: ExoPlayer,
    private val audioLabelDelegate: MutableState<String>,
    private val subtitleEnabledDelegate: MutableState<Boolean>,
    private val subtitleLabelDelegate: MutableState<String>,
    private val debugLastErrorDelegate: MutableState<String>,
    private val lastReloadAtDelegate: MutableLongState,
    private val gestureOverlayTextDelegate: MutableState<String>,
    private val gestureOverlayNonceDelegate: MutableLongState,
    private val retryTriggerDelegate: MutableIntState,
    private val debugRetryCountDelegate: MutableIntState
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        setDebugState(debugStateDelegate, toDebugState(playbackState))
        addDebug(debugLines, "State -> ${getDebugState(debugStateDelegate)}")
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        setDebugPlayWhenReady(debugPlayWhenReadyDelegate, playWhenReady)
        addDebug(debugLines, "playWhenReady -> $playWhenReady")
    }

    /**
     * Labels are recomputed from the player itself, not from the tracks argument.
     */
    override fun onTracksChanged(tracks: Tracks) {
        refreshTrackLabels(
            exoPlayer,
            audioLabelDelegate,
            subtitleEnabledDelegate,
            subtitleLabelDelegate
        )
    }

    override fun onPlayerError(error: PlaybackException) {
        // Error code name first, then the message and the cause's message, each only when
        // non-blank, joined by " | ".
        val details = buildString {
            append(error.errorCodeName)
            if (!error.message.isNullOrBlank()) append(" | ${error.message}")
            val cause = error.cause
            if (cause?.message?.isNotBlank() == true) append(" | cause: ${cause.message}")
        }
        setDebugLastError(debugLastErrorDelegate, details)
        addDebug(debugLines, "ERROR -> ${getDebugLastError(debugLastErrorDelegate)}")
        // Every error leads to a reload request with the reconnect text; no error kind is treated
        // as final here.
        requestReload(
            lastReloadAtDelegate,
            gestureOverlayTextDelegate,
            gestureOverlayNonceDelegate,
            retryTriggerDelegate,
            debugRetryCountDelegate,
            debugLines,
            message = "Reconectando..."
        )
    }
}
