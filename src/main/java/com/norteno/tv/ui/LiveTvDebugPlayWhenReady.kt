/*
 * This no-argument function returns a new Compose boolean state each time it is called, starting
 * as false.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object LiveTvDebugPlayWhenReady : () -> MutableState<Boolean> {
    override fun invoke() = mutableStateOf(false)
}
