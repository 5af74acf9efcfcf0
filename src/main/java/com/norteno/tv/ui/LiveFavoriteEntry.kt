/*
 * Immutable live favorite record whose data-class equality compares url, name, icon and categoryId
 * together.
 */
package com.norteno.tv.ui

internal data class LiveFavoriteEntry(
    val url: String,
    val name: String,
    val icon: String,
    val categoryId: String
)
