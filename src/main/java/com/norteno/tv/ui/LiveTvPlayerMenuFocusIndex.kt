/*
 * This function object returns a new Compose integer state each call, starting at zero.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

object LiveTvPlayerMenuFocusIndex : () -> MutableIntState {
    override fun invoke() = mutableIntStateOf(0)
}
