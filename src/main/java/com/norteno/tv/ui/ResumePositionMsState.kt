/*
 * Each call returns a new observable Long state whose value starts at 0L.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf

class ResumePositionMsState : () -> MutableLongState {
    override fun invoke(): MutableLongState {
        return mutableLongStateOf(0L)
    }
}
