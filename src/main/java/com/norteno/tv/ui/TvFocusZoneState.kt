package com.norteno.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

/**
 * Starting on the cards keeps the continue-watching highlight, which needs TV_ZONE_CONTINUE, off
 * initially.
 */
object TvFocusZoneState : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(TV_ZONE_CARDS)
}
