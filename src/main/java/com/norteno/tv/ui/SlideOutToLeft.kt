package com.norteno.tv.ui

object SlideOutToLeft : (Int) -> Int {
    /**
     * Same rule as SlideInFromLeft: -Int.MIN_VALUE overflows back to Int.MIN_VALUE.
     */
    override fun invoke(fullWidth: Int): Int = -fullWidth
}
