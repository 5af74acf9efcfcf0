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
    private val showOverlayDelegate: MutableState<Boolean>,
    private val showPlayerMenuDelegate: MutableState<Boolean>,
    private val visibleChannels: List<Channel>,
    private val selectedUrlDelegate: MutableState<String>,
    private val tvChannelIndexDelegate: MutableIntState,
    private val channelBannerTextDelegate: MutableState<String>,
    private val channelBannerIconDelegate: MutableState<String>,
    private val channelBannerNonceDelegate: MutableLongState,
    private val debugLines: SnapshotStateList<String>
) : () -> Unit {
    override fun invoke() {
        // With no overlay or menu shown, a horizontal swipe right of at least 140 px opens the
        // overlay, and a swipe left of 120 px or more moves one channel forward.
        if (!getShowOverlay(showOverlayDelegate) && !getShowPlayerMenu(showPlayerMenuDelegate)) {
            if (decidedGesture.element == "horizontal") {
                val openThreshold = 140f
                val closeThreshold = -120f
                when {
                    totalDragX.element >= openThreshold -> {
                        setShowOverlay(showOverlayDelegate, true)
                    }
                    totalDragX.element <= closeThreshold -> {
                        changeChannelByOffset(
                            visibleChannels,
                            selectedUrlDelegate,
                            tvChannelIndexDelegate,
                            channelBannerTextDelegate,
                            channelBannerIconDelegate,
                            channelBannerNonceDelegate,
                            debugLines,
                            1
                        )
                    }
                    // Reached only for 120 to just under 140 px right, since 140 and above opened
                    // the overlay; this steps one channel back.
                    totalDragX.element >= 120f -> {
                        changeChannelByOffset(
                            visibleChannels,
                            selectedUrlDelegate,
                            tvChannelIndexDelegate,
                            channelBannerTextDelegate,
                            channelBannerIconDelegate,
                            channelBannerNonceDelegate,
                            debugLines,
                            -1
                        )
                    }
                }
            }
        } else if (decidedGesture.element == "horizontal" && totalDragX.element <= -120f) {
            // When the overlay or menu is showing, a left swipe of at least 120 px closes both.
            setShowOverlay(showOverlayDelegate, false)
            setShowPlayerMenu(showPlayerMenuDelegate, false)
        }
        // Vertical drags need nothing here. Clearing keeps the next gesture from inheriting this
        // drag's totals or direction.
        totalDragX.element = 0f
        totalDragY.element = 0f
        decidedGesture.element = null
    }
}
