package com.norteno.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Each call returns a new observable item-type state that starts as MOVIE, never null.
 */
class SelectedPlaybackItemTypeState : () -> MutableState<BrowserItemType> {
    override fun invoke(): MutableState<BrowserItemType> {
        return mutableStateOf(BrowserItemType.MOVIE)
    }
}
