/*
 * Clears the shared drag totals and the gesture lock, which puts the drag state back to what
 * DragStartAction sets up.
 */
package com.norteno.tv.ui

import kotlin.jvm.internal.Ref

class DragResetAction(
    private val totalDragX: Ref.FloatRef,
    private val totalDragY: Ref.FloatRef,
    private val decidedGesture: Ref.ObjectRef<String?>
) : () -> Unit {
    override fun invoke() {
        totalDragX.element = 0f
        totalDragY.element = 0f
        decidedGesture.element = null
    }
}
