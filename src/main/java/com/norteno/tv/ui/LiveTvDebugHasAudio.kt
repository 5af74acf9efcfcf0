/*
 * Each call returns a new, independent Compose boolean state that starts as false.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object LiveTvDebugHasAudio : () -> MutableState<Boolean> {
    override fun invoke() = mutableStateOf(false)
}
