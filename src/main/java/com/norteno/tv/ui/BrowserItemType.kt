/*
 * Kind of a BrowserItem, set by each XtreamApi list builder.
 */
package com.norteno.tv.ui

enum class BrowserItemType {
    LIVE,
    MOVIE,
    SERIES,
    EPISODE
}
