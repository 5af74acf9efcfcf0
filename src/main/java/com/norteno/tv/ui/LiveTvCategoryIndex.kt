/*
 * Calling this factory yields a new Compose integer state that starts at zero.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

object LiveTvCategoryIndex : () -> MutableIntState {
    override fun invoke() = mutableIntStateOf(0)
}
