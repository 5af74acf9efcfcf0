/*
 * Holds two Compose-observable flags, playback and picture-in-picture, in one singleton that
 * callers share.
 */
package com.norteno.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object PlaybackPipState {
    var isPlaying by mutableStateOf(false)
    var isInPip by mutableStateOf(false)
}
