/*
 * Each call creates a separate Compose string state whose starting text is a single dash.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object LiveTvDebugAudioInfo : () -> MutableState<String> {
    override fun invoke() = mutableStateOf("-")
}
