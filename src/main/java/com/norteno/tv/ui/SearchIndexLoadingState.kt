/*
 * Each call creates a separate observable Boolean state that begins as false.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class SearchIndexLoadingState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false)
    }
}
