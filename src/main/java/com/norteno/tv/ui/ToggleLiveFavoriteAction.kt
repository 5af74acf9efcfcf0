/*
 * Toggles the stored channel's favorite status, then adds one to liveDataVersion so readers of
 * that counter see a change.
 */
package com.norteno.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState

class ToggleLiveFavoriteAction(
    private val context: Context,
    private val selectedChannel: Channel,
    private val liveDataVersion: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        toggleLiveFavorite(context, selectedChannel)
        liveDataVersion.intValue += 1
    }
}
