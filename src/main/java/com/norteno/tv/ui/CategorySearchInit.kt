/*
 * Creates a new Compose string state that holds the category search text.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class CategorySearchInit : () -> MutableState<String> {
  override fun invoke(): MutableState<String> = mutableStateOf("")
}
