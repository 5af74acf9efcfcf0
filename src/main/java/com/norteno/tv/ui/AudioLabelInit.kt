/*
 * Creates a new Compose string state for the audio label, starting as "Único".
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class AudioLabelInit : () -> MutableState<String> {
  override fun invoke(): MutableState<String> = mutableStateOf("Único")
}
