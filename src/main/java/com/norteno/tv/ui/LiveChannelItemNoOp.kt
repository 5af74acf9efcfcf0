/*
 * A shared function object that does nothing when invoked, for use as an empty callback.
 */
package com.norteno.tv.ui

object LiveChannelItemNoOp : () -> Unit {
    override fun invoke() { }
}
