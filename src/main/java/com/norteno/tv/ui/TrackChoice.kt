/*
 * Identifies one selectable track by group and track index, with its label.
 */
package com.norteno.tv.ui

data class TrackChoice(
    val groupIndex: Int,
    val trackIndex: Int,
    val label: String
)
