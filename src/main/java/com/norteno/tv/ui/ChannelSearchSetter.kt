/*
 * Writes each query it receives into the shared channel search state.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableState

class ChannelSearchSetter(
  private val channelSearch: MutableState<String>
) : (String) -> Unit {
  override fun invoke(query: String) {
    channelSearch.value = query
  }
}
