/*
 * Invoking this returns a separate Compose boolean state starting at false.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object LiveTvShowPlayerMenu : () -> MutableState<Boolean> {
    override fun invoke() = mutableStateOf(false)
}
