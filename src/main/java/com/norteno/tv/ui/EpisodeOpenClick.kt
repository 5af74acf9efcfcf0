/*
 * Records the clicked episode's position in the shared focus state before calling onOpen, so the
 * focus state is already updated when onOpen runs.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableIntState

class EpisodeOpenClick(
    private val index: Int,
    private val onOpen: (BrowserItem) -> Unit,
    private val episode: BrowserItem,
    private val focusedEpisodeIndex: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        focusedEpisodeIndex.intValue = index
        onOpen(episode)
    }
}
