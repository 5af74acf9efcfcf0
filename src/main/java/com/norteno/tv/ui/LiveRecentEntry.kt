/*
 * Carries the same fields as a favorite plus watchedAt, which data-class equality also compares.
 */
package com.norteno.tv.ui

internal data class LiveRecentEntry(
    val url: String,
    val name: String,
    val icon: String,
    val categoryId: String,
    val watchedAt: Long
)
