/*
 * Invoking this creates a new Compose integer state at zero.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

object LiveTvVolumePercent : () -> MutableIntState {
    override fun invoke() = mutableIntStateOf(0)
}
