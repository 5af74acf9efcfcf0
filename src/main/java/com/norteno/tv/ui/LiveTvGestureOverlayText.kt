/*
 * Each call returns a new Compose string state that starts as empty text.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object LiveTvGestureOverlayText : () -> MutableState<String> {
    override fun invoke() = mutableStateOf("")
}
