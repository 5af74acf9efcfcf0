package com.norteno.tv.ui

object NegateSecond : (Int) -> Int {
    /**
     * Same rule as NegateFirst: -Int.MIN_VALUE overflows back to Int.MIN_VALUE.
     */
    override fun invoke(value: Int): Int = -value
}
