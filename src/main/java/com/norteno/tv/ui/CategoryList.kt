/*
 * Fills a lazy list with one LiveCategoryItem per category, marking which category is selected and
 * which one holds TV focus. Clicking an item first stores its index in tvCategoryIndex and then
 * calls selectCurrentTvCategory with the shared states, so the index is already current when that
 * call reads it.
 */
package com.norteno.tv.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class CategoryList(
    private val categoryItems: List<LiveCategory>,
    private val isTv: Boolean,
    private val selectedCategoryId: MutableState<String?>,
    private val tvFocusArea: MutableState<TvFocusArea>,
    private val tvCategoryIndex: MutableIntState,
    private val tvChannelIndex: MutableIntState,
    private val debugLines: SnapshotStateList<String>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // No key is given, so items are identified by position, and contentType is always null.
        lazyColumn.items(
            count = categoryItems.size,
            key = null,
            contentType = { null },
        ) { index ->
            val category = categoryItems[index]
            // The focus flag is true only when isTv is set, focus is on CATEGORIES and
            // tvCategoryIndex equals this index.
            LiveCategoryItem(
                category.name,
                // ALL_CATEGORY_ID is active while no category is selected
                (category.id == ALL_CATEGORY_ID && selectedCategoryId.value == null) || category.id == selectedCategoryId.value,
                isTv && tvFocusArea.value == TvFocusArea.CATEGORIES && tvCategoryIndex.intValue == index,
            ) {
                tvCategoryIndex.intValue = index
                selectCurrentTvCategory(categoryItems, tvCategoryIndex, selectedCategoryId, tvFocusArea, tvChannelIndex, debugLines)
            }
        }
    }
}
