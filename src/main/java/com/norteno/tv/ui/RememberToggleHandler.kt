/*
 * Click callback that inverts the remember-password flag each time it runs.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableState

private class RememberToggleHandler(
    private val rememberPassword: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        rememberPassword.value = !rememberPassword.value
    }
}
