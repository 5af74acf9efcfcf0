/*
 * The portal's content sections, each carrying its on-screen Spanish title.
 */
package com.norteno.tv.ui

enum class PortalSection(val title: String) {
    LIVE("TV en vivo"),
    MOVIES("Películas"),
    SERIES("Series")
}
