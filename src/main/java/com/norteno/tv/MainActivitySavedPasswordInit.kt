/*
 * Creates the saved password state as an empty string, the value that logout also restores.
 */
package com.norteno.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object MainActivitySavedPasswordInit : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf("")
    }
}
