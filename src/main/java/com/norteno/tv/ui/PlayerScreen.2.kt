package com.norteno.tv.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

// This file holds part of the PlayerScreen top-level helpers: reads and writes of the
// screen's state holders, plus the seek, play/pause, retry and time-formatting logic.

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

private fun reviveOverlay(
    showOverlay: MutableState<Boolean>,
    overlayNonce: MutableLongState
) {
    writeShowOverlay(showOverlay, true)
    // A fresh timestamp changes the nonce even when the overlay is already shown, because writing
    // true again would not register as a change.
    writeOverlayNonce(overlayNonce, System.currentTimeMillis())
}

private fun showAction(
    actionToast: MutableState<String>,
    actionToastNonce: MutableLongState,
    text: String
) {
    writeActionToast(actionToast, text)
    // The timestamp nonce lets the same toast text, such as two "+10s" in a row, still register as
    // a new action.
    writeActionToastNonce(actionToastNonce, System.currentTimeMillis())
}

private fun seekBy(
    exoPlayer: ExoPlayer,
    showOverlay: MutableState<Boolean>,
    overlayNonce: MutableLongState,
    actionToast: MutableState<String>,
    actionToastNonce: MutableLongState,
    ms: Long
) {
    // An unknown or not yet loaded duration is not positive, so Long.MAX_VALUE leaves the target
    // clamped only at zero instead of pinning every seek to the start.
    val duration = exoPlayer.duration.takeIf { it > 0L } ?: Long.MAX_VALUE
    val target = (exoPlayer.currentPosition + ms).coerceIn(0L, duration)
    exoPlayer.seekTo(target)
    reviveOverlay(showOverlay, overlayNonce)
    showAction(actionToast, actionToastNonce, if (ms >= 0) "+10s" else "-10s")
}

private fun togglePlayPause(
    exoPlayer: ExoPlayer,
    actionToast: MutableState<String>,
    actionToastNonce: MutableLongState,
    showOverlay: MutableState<Boolean>,
    overlayNonce: MutableLongState
) {
    // isPlaying is false while buffering, so a press during buffering calls play() and shows
    // "Reproduciendo".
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
    // With no known duration a fraction cannot map to a position, so the slider, labels and
    // overlay are left unchanged.
    if (duration <= 0L) {
        return
    }
    val safe = fraction.coerceIn(0f, 1f)
    // For example, 0.25 of a 3_600_000 ms duration is 900_000 ms, labelled "15:00".
    val target = (safe * duration).toLong()
    exoPlayer.seekTo(target)
    writeSliderValue(sliderValue, safe)
    // Progress copies the clamped slider value so both holders show the same fraction.
    writeProgressFraction(progressFraction, readSliderValue(sliderValue))
    writeCurrentPositionLabel(currentPositionLabel, formatMillis(target))
    reviveOverlay(showOverlay, overlayNonce)
}

private fun retryPlayback(
    playbackError: MutableState<String?>,
    hasAppliedResumeSeek: MutableState<Boolean>,
    retryNonce: MutableIntState
) {
    writePlaybackError(playbackError, null)
    // Rearms the resume-seek flag so the next attempt starts as if it were new.
    writeHasAppliedResumeSeek(hasAppliedResumeSeek, false)
    // Each retry gets a distinct nonce value, so repeated retries are always seen as changes.
    writeRetryNonce(retryNonce, readRetryNonce(retryNonce) + 1)
}

private fun goNext(
    canGoNext: Boolean,
    onNext: (() -> Unit)?,
    actionToast: MutableState<String>,
    actionToastNonce: MutableLongState
) {
    // Nothing happens, not even a toast, unless both a next item and a handler exist.
    if (!canGoNext || onNext == null) {
        return
    }
    showAction(actionToast, actionToastNonce, "Siguiente")
    onNext()
}

private fun formatMillis(value: Long): String {
    // Negative input becomes "00:00" and partial seconds are dropped. For example, 3_725_000 ms is
    // "1:02:05" and 65_000 ms is "01:05".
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
