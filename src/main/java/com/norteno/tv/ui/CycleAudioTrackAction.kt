/*
 * Exposes cycleAudioTrack as a no-argument callback. It holds the player, track selector and the
 * label, overlay and nonce states, and passes them on unchanged each time it is called.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

class CycleAudioTrackAction(
    private val exoPlayer: ExoPlayer,
    private val trackSelector: DefaultTrackSelector,
    private val audioLabel: MutableState<String>,
    private val gestureOverlayText: MutableState<String>,
    private val gestureOverlayNonce: MutableLongState,
    private val menuActivityNonce: MutableLongState,
) : () -> Unit {
    /**
     * Nothing is read or changed here; the stored objects go to cycleAudioTrack in constructor
     * order.
     */
    override fun invoke() {
        cycleAudioTrack(
            exoPlayer,
            trackSelector,
            audioLabel,
            gestureOverlayText,
            gestureOverlayNonce,
            menuActivityNonce,
        )
    }
}
