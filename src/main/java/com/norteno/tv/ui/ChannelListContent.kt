/*
 * Renders the visible channels as lazy-column rows and connects each row's click and long-press to
 * shared Compose state. A row is active when its URL matches the selected URL. On TV it is also
 * focused when the channel area has focus at that row's index. A click stores the index and URL,
 * shows the channel banner and logs a debug line; on TV it also hides the overlay and moves focus
 * to the player. A long press stores the index and toggles the channel's favorite flag.
 */
package com.norteno.tv.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

class ChannelListContent(
  private val visibleChannels: List<Channel>,
  private val isTv: Boolean,
  private val liveFavoriteUrls: Set<String>,
  private val tvChannelIndex: MutableIntState,
  private val selectedUrl: MutableState<String>,
  private val showOverlay: MutableState<Boolean>,
  private val tvFocusArea: MutableState<TvFocusArea>,
  private val channelBannerText: MutableState<String>,
  private val channelBannerIcon: MutableState<String>,
  private val channelBannerNonce: MutableLongState,
  private val debugLines: SnapshotStateList<String>,
  private val context: Context,
  private val liveDataVersion: MutableIntState
) : (LazyListScope) -> Unit {
  override fun invoke(lazyColumn: LazyListScope) {
    lazyColumn.itemsIndexed(visibleChannels) { index, channel ->
      val active = channel.url == selectedUrl.value
      // Focus depends on isTv, so off TV focused is always false and only the active highlight can
      // show.
      val focused = isTv && tvFocusArea.value == TvFocusArea.CHANNELS && tvChannelIndex.intValue == index
      LiveChannelItem(
        channelName = cleanChannelName(channel.name),
        iconUrl = channel.icon,
        active = active,
        focused = focused,
        favorite = channel.url in liveFavoriteUrls,
        onClick = remember(
          tvChannelIndex,
          index,
          selectedUrl,
          channel,
          showOverlay,
          tvFocusArea,
          channelBannerText,
          channelBannerIcon
        ) {
          {
            tvChannelIndex.intValue = index
            selectedUrl.value = channel.url
            // Off TV, the overlay and focus area stay unchanged after a click.
            if (isTv) {
              showOverlay.value = false
              tvFocusArea.value = TvFocusArea.PLAYER
            }
            showChannelBanner(channelBannerText, channelBannerIcon, channelBannerNonce, channel)
            addDebug(debugLines, "Click canal: ${cleanChannelName(channel.name)}")
          }
        },
        onLongPress = {
          tvChannelIndex.intValue = index
          ToggleLiveFavoriteAction(context, channel, liveDataVersion)()
        }
      )
    }
  }
}
