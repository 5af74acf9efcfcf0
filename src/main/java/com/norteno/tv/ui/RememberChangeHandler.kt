/*
 * Checkbox-style callback that stores the given value as the remember-password flag.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableState

private class RememberChangeHandler(
    private val rememberPassword: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        rememberPassword.value = value
    }
}
