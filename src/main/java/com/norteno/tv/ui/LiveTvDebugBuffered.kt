/*
 * Each call returns a new Compose string state whose starting text is "0 ms".
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object LiveTvDebugBuffered : () -> MutableState<String> {
    override fun invoke() = mutableStateOf("0 ms")
}
