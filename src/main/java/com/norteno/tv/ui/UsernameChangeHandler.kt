/*
 * Text-change callback that writes each new value straight into the username state.
 */
package com.norteno.tv.ui

import androidx.compose.runtime.MutableState

private class UsernameChangeHandler(
    private val username: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        username.value = value
    }
}
