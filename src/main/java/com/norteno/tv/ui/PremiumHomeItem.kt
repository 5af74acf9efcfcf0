/*
 * One home-screen tile: text, an image resource, an accent colour and a click action.
 */
package com.norteno.tv.ui

import androidx.compose.ui.graphics.Color

data class PremiumHomeItem(
    val title: String,
    val subtitle: String,
    val imageRes: Int,
    val accent: Color,
    val onClick: () -> Unit
)
