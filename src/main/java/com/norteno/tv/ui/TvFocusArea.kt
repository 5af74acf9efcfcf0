/*
 * The three focus regions on the live-TV screen: categories, channels, player.
 */
package com.norteno.tv.ui

enum class TvFocusArea {
    CATEGORIES,
    CHANNELS,
    PLAYER
}
