/*
 * Creates a new Compose string state that holds the channel banner icon.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class ChannelBannerIconInit : () -> MutableState<String> {
  override fun invoke(): MutableState<String> = mutableStateOf("")
}
