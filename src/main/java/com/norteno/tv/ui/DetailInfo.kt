package com.norteno.tv.ui

/**
 * This type is private to this file. Every field defaults to an empty string.
 */
private data class DetailInfo(
    val plot: String = "",
    val rating: String = "",
    val year: String = "",
)
