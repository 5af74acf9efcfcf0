/*
 * Sets PlaybackPipState.isPlaying to true while this effect is in composition, and sets it back to
 * false when the effect is disposed.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import com.norteno.tv.PlaybackPipState

object PlaybackPipEffect : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        PlaybackPipState.isPlaying = true
        // The onDispose block resets the flag whenever the effect leaves composition or restarts.
        return scope.onDispose { PlaybackPipState.isPlaying = false }
    }
}
