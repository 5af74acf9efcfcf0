/*
 * Finishes a drag by turning a locked horizontal gesture and its total distance into a UI action.
 * It then clears the shared totals and the lock on every path, so the next drag starts unlocked.
 * Vertical drags need nothing here, because DragChangeAction applies them while the finger moves.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlin.jvm.internal.Ref

class DragEndAction(
    private val decidedGesture: Ref.ObjectRef<String?>,
    private val totalDragX: Ref.FloatRef,
    private val totalDragY: Ref.FloatRef,
    private val showOverlay: MutableState<Boolean>,
    private val showPlayerMenu: MutableState<Boolean>,
    private val visibleChannels: List<Channel>,
    private val selectedUrl: MutableState<String>,
    private val tvChannelIndex: MutableIntState,
    private val channelBannerText: MutableState<String>,
    private val channelBannerIcon: MutableState<String>,
    private val channelBannerNonce: MutableLongState,
    private val debugLines: SnapshotStateList<String>
) : () -> Unit {
    override fun invoke() {
        if (!showOverlay.value && !showPlayerMenu.value) {
            if (decidedGesture.element == "horizontal") {
                val openThreshold = 140f
                val closeThreshold = -120f
                // Branch order decides the outcome. A right drag of 150 opens the overlay. A right
                // drag of 130 misses the first case and reaches the third, which passes offset -1.
                // A left drag of -120 or further passes offset 1. Drags between -120 and 120 do
                // nothing.
                when {
                    totalDragX.element >= openThreshold -> {
                        showOverlay.value = true
                    }
                    totalDragX.element <= closeThreshold -> {
                        changeChannelByOffset(
                            visibleChannels,
                            selectedUrl,
                            tvChannelIndex,
                            channelBannerText,
                            channelBannerIcon,
                            channelBannerNonce,
                            debugLines,
                            1
                        )
                    }
                    totalDragX.element >= 120f -> {
                        changeChannelByOffset(
                            visibleChannels,
                            selectedUrl,
                            tvChannelIndex,
                            channelBannerText,
                            channelBannerIcon,
                            channelBannerNonce,
                            debugLines,
                            -1
                        )
                    }
                }
            }
        } else if (decidedGesture.element == "horizontal" && totalDragX.element <= -120f) {
            showOverlay.value = false
            showPlayerMenu.value = false
        }
        // This reset runs after every branch, including the ones that did nothing.
        totalDragX.element = 0f
        totalDragY.element = 0f
        decidedGesture.element = null
    }
}
