/*
 * Starts a drag by zeroing the shared totals and the gesture lock, then recording the touch x
 * position, the current brightness and the music-stream volume. DragChangeAction adds its drag
 * fraction to these starting values, so they must be captured before the first move arrives.
 */
package com.norteno.tv.ui

import android.app.Activity
import android.content.Context
import android.media.AudioManager

import androidx.compose.ui.geometry.Offset

import kotlin.jvm.internal.Ref

class DragStartAction(
    private val totalDragX: Ref.FloatRef,
    private val totalDragY: Ref.FloatRef,
    private val startX: Ref.FloatRef,
    private val decidedGesture: Ref.ObjectRef<String?>,
    private val brightnessStart: Ref.FloatRef,
    private val volumeStart: Ref.IntRef,
    private val audioManager: AudioManager,
    private val activity: Activity,
    private val context: Context
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        totalDragX.element = 0f
        totalDragY.element = 0f
        // Only x is kept, and it decides for the whole drag whether brightness or volume changes.
        startX.element = offset.x
        decidedGesture.element = null
        brightnessStart.element = getCurrentBrightness(activity, context)
        volumeStart.element = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
    }
}
