/*
 * Each call creates a new Compose string state whose starting text is "IDLE".
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object LiveTvDebugState : () -> MutableState<String> {
    override fun invoke() = mutableStateOf("IDLE")
}
