/*
 * Each call returns a separate Compose string state that starts with a fixed label text.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object LiveTvSubtitleLabel : () -> MutableState<String> {
    override fun invoke() = mutableStateOf("No disponible")
}
