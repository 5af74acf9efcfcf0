/*
 * Holds a category's id and display name as parsed from the API; the icon is optional.
 */
package com.norteno.tv.ui

data class BrowserCategory(
    val id: String,
    val name: String,
    val iconUrl: String = ""
)
