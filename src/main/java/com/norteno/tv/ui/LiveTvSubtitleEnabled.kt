/*
 * This function object returns a new Compose boolean state on each call, starting as false.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object LiveTvSubtitleEnabled : () -> MutableState<Boolean> {
    override fun invoke() = mutableStateOf(false)
}
