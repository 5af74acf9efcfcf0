/*
 * Binds the orientation flag and the resize, overlay and nonce states to cycleResizeMode as a
 * no-argument callback.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

class CycleResizeModeAction(
    private val isPortrait: Boolean,
    private val resizeMode: MutableIntState,
    private val gestureOverlayText: MutableState<String>,
    private val gestureOverlayNonce: MutableLongState,
    private val menuActivityNonce: MutableLongState,
) : () -> Unit {
    /**
     * isPortrait is a fixed value, so reflecting a new orientation needs a new instance.
     */
    override fun invoke() {
        cycleResizeMode(isPortrait, resizeMode, gestureOverlayText, gestureOverlayNonce, menuActivityNonce)
    }
}
