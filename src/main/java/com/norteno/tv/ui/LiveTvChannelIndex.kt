/*
 * Each call makes a separate Compose integer state, starting at zero.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

object LiveTvChannelIndex : () -> MutableIntState {
    override fun invoke() = mutableIntStateOf(0)
}
