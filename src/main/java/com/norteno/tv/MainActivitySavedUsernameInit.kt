/*
 * Creates the saved username state as an empty string, the same value that logout writes back.
 */
package com.norteno.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object MainActivitySavedUsernameInit : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf("")
    }
}
