/*
 * Calling this returns a new Compose string state whose starting text is a dash.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object LiveTvDebugLastError : () -> MutableState<String> {
    override fun invoke() = mutableStateOf("-")
}
