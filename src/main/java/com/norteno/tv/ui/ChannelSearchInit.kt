/*
 * Creates a new Compose string state that holds the channel search query.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class ChannelSearchInit : () -> MutableState<String> {
  override fun invoke(): MutableState<String> = mutableStateOf("")
}
