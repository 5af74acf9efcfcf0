/*
 * Invoking this gives a new Compose integer state set to zero.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

object LiveTvDebugRetryCount : () -> MutableIntState {
    override fun invoke() = mutableIntStateOf(0)
}
