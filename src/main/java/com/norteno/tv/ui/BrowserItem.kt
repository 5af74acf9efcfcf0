/*
 * One browsable entry of any kind, with text fields defaulting to empty. Series entries from
 * XtreamApi leave streamUrl blank and are opened through seriesId instead.
 */
package com.norteno.tv.ui

data class BrowserItem(
    val id: String,
    val title: String,
    val streamUrl: String,
    val iconUrl: String = "",
    val rating: String = "",
    val year: String = "",
    val plot: String = "",
    val season: String = "",
    val episodeNumber: String = "",
    val categoryId: String = "",
    val type: BrowserItemType,
    val seriesId: String = ""
)
