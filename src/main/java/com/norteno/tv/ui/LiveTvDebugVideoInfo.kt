/*
 * Each call yields a separate Compose string state holding a dash at first.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object LiveTvDebugVideoInfo : () -> MutableState<String> {
    override fun invoke() = mutableStateOf("-")
}
