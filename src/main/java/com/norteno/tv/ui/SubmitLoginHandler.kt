/*
 * Wraps a login submission as a no-argument click callback. It captures every piece of form state
 * and the success callback that submitLogin needs, so the submit button can trigger the same flow
 * as the TV key handler.
 */
package com.norteno.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class SubmitLoginHandler(
    private val scope: CoroutineScope,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val status: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val context: Context,
    private val onLoginSuccess: (String, String) -> Unit,
    private val rememberPassword: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Named arguments keep this call independent of submitLogin's parameter order, unlike the
     * positional call in LoginTvKeyHandler.
     */
    override fun invoke() {
        submitLogin(
            scope = scope,
            username = username,
            password = password,
            status = status,
            isLoading = isLoading,
            context = context,
            onLoginSuccess = onLoginSuccess,
            rememberPassword = rememberPassword
        )
    }
}
