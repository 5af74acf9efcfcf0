/*
 * Creates a new Compose integer state for the brightness percent, starting at 50.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

class BrightnessPercentInit : () -> MutableIntState {
  override fun invoke(): MutableIntState = mutableIntStateOf(50)
}
