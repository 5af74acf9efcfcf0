/*
 * Each call builds a new Compose boolean state that starts as false, with no state shared between
 * calls.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object LiveTvShowBrightnessIndicator : () -> MutableState<Boolean> {
    override fun invoke() = mutableStateOf(false)
}
