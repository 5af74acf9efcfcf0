/*
 * Gives a start offset of minus the full width; for example, 300 becomes -300.
 */
package com.norteno.tv.ui

object SlideInFromLeft : (Int) -> Int {
    override fun invoke(fullWidth: Int): Int = -fullWidth
}
