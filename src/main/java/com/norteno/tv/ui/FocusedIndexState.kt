/*
 * Each invoke returns a new mutable int state starting at 0, separate from all others.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

object FocusedIndexState : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(0)
}
