/*
 * Maps a list index to a key computed from that index and its category.
 */
package com.norteno.tv.ui

private class CategoryItemKey(
    private val key: (index: Int, category: LiveCategory) -> Any,
    private val items: List<LiveCategory>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
