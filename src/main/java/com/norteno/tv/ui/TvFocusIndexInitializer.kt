package com.norteno.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

/**
 * Starts on the username slot, FOCUS_USERNAME.
 */
private object TvFocusIndexInitializer : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(FOCUS_USERNAME)
}
