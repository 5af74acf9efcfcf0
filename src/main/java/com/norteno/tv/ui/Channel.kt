/*
 * Plain value holding a channel's name, stream address, category and optional icon.
 */
package com.norteno.tv.ui

data class Channel(
    val name: String,
    val url: String,
    val categoryId: String,
    val icon: String = ""
)
