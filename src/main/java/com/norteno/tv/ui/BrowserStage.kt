/*
 * Names the browser screens, from home and lists through details and episodes to players.
 */
package com.norteno.tv.ui

enum class BrowserStage {
    HOME,
    CATEGORIES,
    ITEMS,
    DETAILS,
    EPISODES,
    LIVE_PLAYER,
    PLAYER
}
