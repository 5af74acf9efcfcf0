/*
 * Each call gives a new Compose boolean state that starts as false.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object LiveTvDebugHasVideo : () -> MutableState<Boolean> {
    override fun invoke() = mutableStateOf(false)
}
