package com.norteno.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Each call returns a new observable nullable PortalSection state that starts at null.
 */
class SelectedSectionState : () -> MutableState<PortalSection?> {
    override fun invoke(): MutableState<PortalSection?> {
        return mutableStateOf(null)
    }
}
