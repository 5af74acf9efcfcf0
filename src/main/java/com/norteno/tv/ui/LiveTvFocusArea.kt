/*
 * Each call gives a new Compose state for the focus area value, starting at TvFocusArea.CHANNELS.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object LiveTvFocusArea : () -> MutableState<TvFocusArea> {
    override fun invoke() = mutableStateOf(TvFocusArea.CHANNELS)
}
