package com.norteno.tv.ui

/**
 * Every field defaults to an empty string.
 */
data class DetailInfo(
    val plot: String = "",
    val rating: String = "",
    val year: String = "",
)
