/*
 * Adapts openPlayerMenu to a gesture callback that receives a tap position. The offset is ignored,
 * and the menu opens using the shared visibility, focus index and nonce state.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

class OpenPlayerMenuAction(
    private val showPlayerMenu: MutableState<Boolean>,
    private val showOverlay: MutableState<Boolean>,
    private val playerMenuFocusIndex: MutableIntState,
    private val menuActivityNonce: MutableLongState
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        openPlayerMenu(
            showPlayerMenu,
            showOverlay,
            playerMenuFocusIndex,
            menuActivityNonce
        )
    }
}
