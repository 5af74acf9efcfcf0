/*
 * Each call returns a new observable int state starting at -1, below any valid list index.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

class CurrentEpisodeIndexState : () -> MutableIntState {
    override fun invoke(): MutableIntState {
        return mutableIntStateOf(-1)
    }
}
