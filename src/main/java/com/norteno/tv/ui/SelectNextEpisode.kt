/*
 * Points the caller's shared playback states at another episode. It copies the item's fields,
 * resumes from the item's saved position and sets the stream URL last.
 */
package com.norteno.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun selectNextEpisode(nextIndex: Int, nextItem: BrowserItem, context: Context, currentEpisodeIndex: MutableIntState, selectedCategoryName: MutableState<String>, selectedPlaybackItemId: MutableState<String>, selectedPlaybackIconUrl: MutableState<String>, selectedPlaybackItemType: MutableState<BrowserItemType>, selectedPlaybackSeriesId: MutableState<String>, selectedPlaybackCategoryId: MutableState<String>, resumePositionMs: MutableLongState, selectedPlaybackUrl: MutableState<String?>) {
    // This suspension can be cancelled; if the calling coroutine is cancelled during these 120 ms,
    // none of the states below is written.
    delay(120)
    currentEpisodeIndex.intValue = nextIndex
    selectedCategoryName.value = nextItem.title
    selectedPlaybackItemId.value = nextItem.id
    selectedPlaybackIconUrl.value = nextItem.iconUrl
    selectedPlaybackItemType.value = nextItem.type
    selectedPlaybackSeriesId.value = nextItem.seriesId
    selectedPlaybackCategoryId.value = nextItem.categoryId
    // When no progress is saved for this id the lookup gives null, so playback starts from 0.
    resumePositionMs.longValue = getWatchProgressFor(context, nextItem.id)?.positionMs ?: 0L
    selectedPlaybackUrl.value = nextItem.streamUrl
}
