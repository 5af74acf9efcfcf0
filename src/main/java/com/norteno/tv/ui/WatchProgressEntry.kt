package com.norteno.tv.ui

/**
 * One saved "Continue watching" record: where playback of an item stopped, out of its duration.
 */
data class WatchProgressEntry(
    val itemId: String,
    val title: String,
    val streamUrl: String,
    val iconUrl: String,
    val type: BrowserItemType,
    val seriesId: String,
    val categoryId: String,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long
)
