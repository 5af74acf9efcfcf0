/*
 * Value for a saved favorite; rating, year, series and category default to empty strings.
 */
package com.norteno.tv.ui

data class FavoriteEntry(
    val itemId: String,
    val title: String,
    val streamUrl: String,
    val iconUrl: String,
    val rating: String = "",
    val year: String = "",
    val type: BrowserItemType,
    val seriesId: String = "",
    val categoryId: String = "",
)
