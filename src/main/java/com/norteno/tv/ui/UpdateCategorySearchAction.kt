/*
 * Callback that stores each new search text in categorySearch, replacing the previous value.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableState

class UpdateCategorySearchAction(
    private val categorySearch: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        categorySearch.value = value
    }
}
