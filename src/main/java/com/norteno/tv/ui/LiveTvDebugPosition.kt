/*
 * Each call returns a separate Compose string state whose starting text is "0 ms".
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object LiveTvDebugPosition : () -> MutableState<String> {
    override fun invoke() = mutableStateOf("0 ms")
}
