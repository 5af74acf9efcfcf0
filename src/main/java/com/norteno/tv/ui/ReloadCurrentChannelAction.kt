/*
 * Packs the reload timestamp, overlay, retry, debug and menu nonce states into a no-argument
 * callback for reloadCurrentChannel.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class ReloadCurrentChannelAction(
    private val lastReloadAt: MutableLongState,
    private val gestureOverlayText: MutableState<String>,
    private val gestureOverlayNonce: MutableLongState,
    private val retryTrigger: MutableIntState,
    private val debugRetryCount: MutableIntState,
    private val debugLines: SnapshotStateList<String>,
    private val menuActivityNonce: MutableLongState,
) : () -> Unit {
    /**
     * The states are held by reference, so any change reloadCurrentChannel makes to them is seen
     * by everything sharing the same state objects.
     */
    override fun invoke() {
        reloadCurrentChannel(
            lastReloadAt,
            gestureOverlayText,
            gestureOverlayNonce,
            retryTrigger,
            debugRetryCount,
            debugLines,
            menuActivityNonce,
        )
    }
}
