/*
 * Makes a lazy-list key for a position by passing the index and the item there to the supplied key
 * function.
 */
package com.norteno.tv.ui

class EpisodeKey(
    private val key: (Int, BrowserItem) -> Any,
    private val items: List<BrowserItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
