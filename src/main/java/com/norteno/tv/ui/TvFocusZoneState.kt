package com.norteno.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

/**
 * Starting at 2 keeps the continue-watching highlight, which needs zone 1, off initially.
 */
object TvFocusZoneState : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(2)
}
