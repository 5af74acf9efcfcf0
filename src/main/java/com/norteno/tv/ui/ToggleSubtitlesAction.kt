/*
 * Binds the player, the track selector, the overlay and nonce states, and the subtitle enabled
 * flag and label to toggleSubtitles as a no-argument callback.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

class ToggleSubtitlesAction(
    private val exoPlayer: ExoPlayer,
    private val trackSelector: DefaultTrackSelector,
    private val gestureOverlayText: MutableState<String>,
    private val gestureOverlayNonce: MutableLongState,
    private val menuActivityNonce: MutableLongState,
    private val subtitleEnabled: MutableState<Boolean>,
    private val subtitleLabel: MutableState<String>,
) : () -> Unit {
    /**
     * Arguments are passed in the same order they are declared in the constructor, with the
     * subtitle flag and label last.
     */
    override fun invoke() {
        toggleSubtitles(
            exoPlayer,
            trackSelector,
            gestureOverlayText,
            gestureOverlayNonce,
            menuActivityNonce,
            subtitleEnabled,
            subtitleLabel,
        )
    }
}
