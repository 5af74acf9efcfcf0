/*
 * Handles each move of a touch drag on the player by adding the step to running totals that it
 * shares, through Ref holders, with the drag start, end and reset actions. Once either total
 * passes 30 pixels, the drag is locked as horizontal or vertical. This action only acts on
 * vertical drags, and only while neither the overlay nor the player menu is shown. The vertical
 * distance becomes a fraction of the view height, and that fraction is added to the brightness or
 * volume captured at drag start.
 */
package com.norteno.tv.ui

import android.app.Activity
import android.media.AudioManager

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.roundToInt

class DragChangeAction(
    private val totalDragX: Ref.FloatRef,
    private val totalDragY: Ref.FloatRef,
    private val decidedGesture: Ref.ObjectRef<String?>,
    private val startX: Ref.FloatRef,
    private val pointerInputScope: PointerInputScope,
    private val brightnessStart: Ref.FloatRef,
    private val maxVolume: Int,
    private val volumeStart: Ref.IntRef,
    private val audioManager: AudioManager,
    private val showOverlay: MutableState<Boolean>,
    private val showPlayerMenu: MutableState<Boolean>,
    private val activity: Activity,
    private val brightnessPercent: MutableIntState,
    private val showBrightnessIndicator: MutableState<Boolean>,
    private val volumePercent: MutableIntState,
    private val showVolumeIndicator: MutableState<Boolean>
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        totalDragX.element += dragAmount.x
        totalDragY.element += dragAmount.y
        // The lock is set only while it is null, and it stays for the rest of the drag until the
        // start, end or reset action clears it.
        if (decidedGesture.element == null && (abs(totalDragX.element) > 30f || abs(totalDragY.element) > 30f)) {
            // Equal magnitudes, such as 40 and -40, resolve to vertical.
            decidedGesture.element = if (abs(totalDragX.element) > abs(totalDragY.element)) "horizontal" else "vertical"
        }
        if (decidedGesture.element == "vertical" && (!showOverlay.value && !showPlayerMenu.value)) {
            // Dragging up gives a negative y, so the sign is flipped: an upward drag of 250 on a
            // 1000 px view gives 0.25, and the clamp limits the change to one full range.
            val pct = (-totalDragY.element / pointerInputScope.size.height).coerceIn(-1f, 1f)
            // Left half of the screen adjusts brightness, right half adjusts volume
            if (startX.element < pointerInputScope.size.width / 2f) {
                setBrightness(activity, brightnessPercent, showBrightnessIndicator, brightnessStart.element + pct)
            } else {
                // With maxVolume 15 and pct 0.25 the delta is 3.75, which rounds to 4. From a
                // start of 5 this gives 9, kept within 0..maxVolume, and the indicator shows 60.
                val volDelta = (maxVolume * pct).roundToInt()
                val newVol = (volumeStart.element + volDelta).coerceIn(0, maxVolume)
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, 0)
                volumePercent.intValue = (newVol.toFloat() / maxVolume * 100f).roundToInt()
                showVolumeIndicator.value = true
            }
        }
    }
}
