/*
 * Renders a login panel whose text fields, checkbox, loading flag and status line all read and
 * write `MutableState` holders owned by the caller, so the caller and this panel share one source
 * of truth. On TV, `tvFocusIndex` decides which control is drawn as focused by comparing it with
 * the `FOCUS_*` constants. Pressing the button launches a coroutine in `scope` that checks
 * connectivity, runs `validateXtreamLogin` on the IO dispatcher, then either reports
 * `result.message` or calls `onLoginSuccess` and `saveLoginLocalState`. The status line is
 * coloured by matching keywords in the current status text.
 */
package com.norteno.tv.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every mutable value arrives as a state holder rather than a plain value and callback, so writes
 * here change the caller's state and trigger recomposition wherever it is read.
 * `isCompactLandscape` only shrinks vertical spacing, and `isTv` only gates the focus highlights.
 */
@Composable
private fun LoginScreenContent(
    panelHorizontalPadding: Dp,
    panelVerticalPadding: Dp,
    isCompactLandscape: Boolean,
    isTv: Boolean,
    usernameFocusRequester: FocusRequester,
    username: MutableState<String>,
    fieldHeight: Dp,
    passwordFocusRequester: FocusRequester,
    password: MutableState<String>,
    rememberPassword: MutableState<Boolean>,
    buttonHeight: Dp,
    tvFocusIndex: MutableIntState,
    isLoading: MutableState<Boolean>,
    scope: CoroutineScope,
    status: MutableState<String>,
    context: Context,
    onLoginSuccess: (String, String) -> Unit
) {
    // The border and the background use the same 30.dp rounded shape, so the gradient outline
    // follows the filled panel. Padding comes after both, so the content is inset inside the drawn
    // panel.
    Column(
        modifier = Modifier
            .border(
                width = 1.dp,
                brush = Brush.linearGradient(
                    listOf(
                        NortenoAccent.copy(alpha = 0.52f),
                        NortenoAccent2.copy(alpha = 0.38f),
                        Color.White.copy(alpha = 0.10f)
                    )
                ),
                shape = RoundedCornerShape(30.dp)
            )
            .background(
                brush = Brush.verticalGradient(
                    listOf(
                        Color.White.copy(alpha = 0.05f),
                        NortenoPanelSoft,
                        Color.Black.copy(alpha = 0.20f)
                    )
                ),
                shape = RoundedCornerShape(30.dp)
            )
            .padding(
                horizontal = panelHorizontalPadding,
                vertical = panelVerticalPadding
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Usuario",
            color = NortenoText,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )

        Spacer(Modifier.height(if (isCompactLandscape) 6.dp else 8.dp))

        PremiumTextField(
            value = username.value,
            onValueChange = remember(username) { { newValue: String -> username.value = newValue } },
            placeholder = "Ingresá tu usuario",
            modifier = Modifier.focusRequester(usernameFocusRequester),
            isFocusedByTv = isTv && tvFocusIndex.intValue == FOCUS_USERNAME,
            height = fieldHeight
        )

        Spacer(Modifier.height(if (isCompactLandscape) 10.dp else 18.dp))

        Text(
            text = "Contraseña",
            color = NortenoText,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )

        Spacer(Modifier.height(if (isCompactLandscape) 6.dp else 8.dp))

        PremiumTextField(
            value = password.value,
            onValueChange = remember(password) { { newValue: String -> password.value = newValue } },
            placeholder = "Ingresá tu contraseña",
            isPassword = true,
            modifier = Modifier.focusRequester(passwordFocusRequester),
            isFocusedByTv = isTv && tvFocusIndex.intValue == FOCUS_PASSWORD,
            height = fieldHeight
        )

        Spacer(Modifier.height(if (isCompactLandscape) 6.dp else 12.dp))

        // `indication = null` below suppresses the ripple on the row. On TV the only visual cue is
        // the background swap driven by `FOCUS_REMEMBER`.
        val rememberInteractionSource = remember { MutableInteractionSource() }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(
                    if (isTv && tvFocusIndex.intValue == FOCUS_REMEMBER) {
                        NortenoTvFocus.copy(alpha = 0.95f)
                    } else {
                        Color.Transparent
                    }
                )
                .clickable(
                    interactionSource = rememberInteractionSource,
                    indication = null
                ) {
                    // Tapping anywhere on the row flips the flag. The `Checkbox` also writes the
                    // same state through its own callback, so either target changes it.
                    rememberPassword.value = !rememberPassword.value
                }
                .padding(horizontal = 2.dp, vertical = if (isCompactLandscape) 0.dp else 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Checkbox(
                checked = rememberPassword.value,
                onCheckedChange = remember(rememberPassword) { { checked: Boolean -> rememberPassword.value = checked } },
                colors = CheckboxDefaults.colors(
                    checkedColor = NortenoAccent2,
                    uncheckedColor = NortenoMuted,
                    checkmarkColor = Color.White
                )
            )
            Text(
                text = "Recordar acceso",
                color = NortenoText,
                style = MaterialTheme.typography.bodyLarge
            )
        }

        Spacer(Modifier.height(if (isCompactLandscape) 8.dp else 14.dp))

        // The label, the spinner state and `enabled` all derive from `isLoading`, so while a
        // request is in flight the button reads "INGRESANDO..." and is disabled.
        PremiumLoginButton(
            text = if (isLoading.value) "INGRESANDO..." else "ENTRAR A NORTENO PLAY",
            isLoading = isLoading.value,
            isFocusedByTv = isTv && tvFocusIndex.intValue == FOCUS_LOGIN,
            enabled = !isLoading.value,
            height = buttonHeight
        ) {
            // This rechecks `isLoading` inside the click handler as well as disabling the button,
            // so a click delivered while a request runs does nothing.
            if (!isLoading.value) {
                scope.launch {
                    // Clears any previous message before the new attempt, so a stale error does
                    // not linger while connectivity is checked.
                    status.value = ""
                    if (!hasInternetConnection(context)) {
                        status.value = "No hay conexión a internet. Activá internet y volvé a intentar."
                    } else {
                        // The loading flag is set only after the connectivity check passes, so the
                        // offline path never shows the loading state.
                        isLoading.value = true
                        status.value = "Conectando..."
                        // The validation call runs on `Dispatchers.IO`, and execution returns to
                        // `scope`'s dispatcher for the state writes that follow.
                        val result = withContext(Dispatchers.IO) {
                            validateXtreamLogin(username.value, password.value)
                        }
                        // The loading flag is reset before branching, so both success and failure
                        // re-enable the button.
                        isLoading.value = false
                        if (result.success) {
                            status.value = "Ingreso correcto. Complete sus datos"
                            // Credentials are read from state at this moment rather than captured
                            // at click time. `onLoginSuccess` runs before `saveLoginLocalState`,
                            // which receives the current `rememberPassword` value.
                            onLoginSuccess(username.value, password.value)
                            saveLoginLocalState(context, username.value, password.value, rememberPassword.value)
                        } else {
                            status.value = result.message
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(if (isCompactLandscape) 8.dp else 16.dp))

        Box(Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.10f)))

        Spacer(Modifier.height(if (isCompactLandscape) 6.dp else 14.dp))

        val statusText = status.value
        // Matching ignores case, and the error keywords are tested first. So "Usuario incorrecto"
        // hits "incorrect" and turns red even though it also contains "correcto". "Ingreso
        // correcto. Complete sus datos" reaches the success branch. "Conectando..." or an empty
        // string falls through to the muted colour.
        val statusColor = when {
            statusText.contains("incorrect", true) ||
                statusText.contains("falló", true) ||
                statusText.contains("Error", true) ||
                statusText.contains("No se pudo", true) ||
                statusText.contains("agotado", true) ||
                statusText.contains("Completá", true) -> NortenoError
            statusText.contains("correcto", true) -> NortenoSuccess
            else -> NortenoMuted
        }

        Text(
            text = statusText,
            color = statusColor,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center
        )

        Spacer(Modifier.height(if (isCompactLandscape) 4.dp else 10.dp))

        // This hint is static text with no click handler.
        Text(
            text = "¿No tenés cuenta? Contactá a tu vendedor",
            color = NortenoAccent2,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center
        )
    }
}
