/*
 * The three focus targets on the player screen: back, controls, next.
 */
package com.norteno.tv.ui

enum class PlayerFocusArea { BACK, CONTROLS, NEXT }
