package com.norteno.tv.ui

object NegateFirst : (Int) -> Int {
    /**
     * Int.MIN_VALUE has no positive counterpart and negates to itself; every other value flips
     * sign.
     */
    override fun invoke(value: Int): Int = -value
}
