/*
 * Turns TV remote key presses into login-form actions. Up and down shift a shared focus index, and
 * center or enter acts on whichever slot that index names. The handler works as a key-event
 * callback: it returns true when it consumed the key, so unhandled keys, and every key on non-TV
 * devices, fall through to default handling. Focus moves go through moveTvFocus with the two
 * text-field focus requesters. The submit slot hands all form state to submitLogin, the same path
 * SubmitLoginHandler uses.
 */
package com.norteno.tv.ui

import android.content.Context
import android.view.KeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent
import kotlinx.coroutines.CoroutineScope

// D-pad navigation over the login form on TV: 0 = username, 1 = password, 2 = remember, 3 = submit.
private class LoginTvKeyHandler(
    private val isTv: Boolean,
    private val usernameFocusRequester: FocusRequester,
    private val passwordFocusRequester: FocusRequester,
    private val tvFocusIndex: MutableIntState,
    private val rememberPassword: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val status: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val context: Context,
    private val onLoginSuccess: (String, String) -> Unit,
) : (ComposeKeyEvent) -> Boolean {
    override fun invoke(event: ComposeKeyEvent): Boolean {
        // Off TV the handler returns false for every event, so the key propagates normally.
        if (!isTv) return false
        // A single press also delivers an ACTION_UP event, and without this check one press would
        // be handled twice.
        if (event.nativeKeyEvent.action != KeyEvent.ACTION_DOWN) return false
        return when (event.nativeKeyEvent.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                // This handler does not clamp, so from the username slot index -1 is passed to
                // moveTvFocus as is.
                moveTvFocus(
                    usernameFocusRequester = usernameFocusRequester,
                    passwordFocusRequester = passwordFocusRequester,
                    tvFocusIndex = tvFocusIndex,
                    nextIndex = tvFocusIndex.intValue - 1
                )
                true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                // From the submit slot, index 4 is passed along just as unchecked.
                moveTvFocus(
                    usernameFocusRequester = usernameFocusRequester,
                    passwordFocusRequester = passwordFocusRequester,
                    tvFocusIndex = tvFocusIndex,
                    nextIndex = tvFocusIndex.intValue + 1
                )
                true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // The press acts on the tracked index, not on whichever composable actually holds
                // focus. An index outside the four slots returns false and leaves the key
                // unconsumed.
                when (tvFocusIndex.intValue) {
                    FOCUS_USERNAME -> {
                        // On a text slot, center moves input focus into that field rather than
                        // changing any state.
                        usernameFocusRequester.requestFocus()
                        true
                    }
                    FOCUS_PASSWORD -> {
                        passwordFocusRequester.requestFocus()
                        true
                    }
                    FOCUS_REMEMBER -> {
                        // Flips the flag in place, the same change RememberToggleHandler makes.
                        rememberPassword.value = !rememberPassword.value
                        true
                    }
                    FOCUS_LOGIN -> {
                        // The arguments are positional, so their order must match submitLogin's
                        // parameter order, with rememberPassword last.
                        submitLogin(
                            scope,
                            username,
                            password,
                            status,
                            isLoading,
                            context,
                            onLoginSuccess,
                            rememberPassword
                        )
                        true
                    }
                    else -> false
                }
            }
            else -> false
        }
    }
}
