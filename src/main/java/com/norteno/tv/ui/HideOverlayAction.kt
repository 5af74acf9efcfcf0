/*
 * Callback that hides the overlay by setting showOverlay to false; repeat calls change nothing.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableState

class HideOverlayAction(
    private val showOverlay: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showOverlay.value = false
    }
}
