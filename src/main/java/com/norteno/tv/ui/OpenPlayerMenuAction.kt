package com.norteno.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * Tap handler that opens the player menu; the tap position is ignored and all state passes
 * straight to openPlayerMenu.
 */
class OpenPlayerMenuAction(
    private val showPlayerMenuDelegate: MutableState<Boolean>,
    private val showOverlayDelegate: MutableState<Boolean>,
    private val playerMenuFocusIndexDelegate: MutableIntState,
    private val menuActivityNonceDelegate: MutableLongState
) : (Offset) -> Unit {
    override fun invoke(it: Offset) {
        openPlayerMenu(
            showPlayerMenuDelegate,
            showOverlayDelegate,
            playerMenuFocusIndexDelegate,
            menuActivityNonceDelegate
        )
    }
}
