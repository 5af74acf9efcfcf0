/*
 * Chooses between LoginScreen and HomeScreen based on the isLoggedIn flag fixed at construction,
 * then layers an exit hint and an update dialog on top inside one full-size Box. All changing data
 * sits in the caller's MutableState holders. Login writes the credentials, logout clears them and
 * resets the expiration fields, and dismissing the dialog clears its flag. Because isLoggedIn is a
 * plain Boolean, switching screens depends on the caller building this class again with a new
 * value.
 */
package com.norteno.tv

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp

import com.norteno.tv.ui.HomeScreen
import com.norteno.tv.ui.LoginScreen
import com.norteno.tv.update.UpdateInfo

// Content of the main surface: login or home screen, exit hint and update dialog.
internal class MainActivityOnCreateSurfaceContent(
    private val isLoggedIn: Boolean,
    private val savedUsername: MutableState<String>,
    private val savedPassword: MutableState<String>,
    private val activity: MainActivity,
    private val expirationDate: MutableState<String>,
    private val expirationEpochSeconds: MutableState<Long?>,
    private val showExitHint: MutableState<Boolean>,
    private val showUpdateDialog: MutableState<Boolean>,
    private val availableUpdate: MutableState<UpdateInfo?>,
    private val uriHandler: UriHandler,
) {
    @Composable
    operator fun invoke() {
        Box(modifier = Modifier.fillMaxSize()) {
            if (!isLoggedIn) {
                // The callback is keyed on the two state holders, so LoginScreen receives the same
                // callback object across recompositions. A new lambda is made only if a different
                // holder is passed in.
                val onLoginSuccess = remember(savedUsername, savedPassword) {
                    { username: String, password: String ->
                        savedUsername.value = username
                        savedPassword.value = password
                    }
                }
                LoginScreen(onLoginSuccess)
            } else {
                // HomeScreen gets plain snapshot values, so it recomposes when any of them
                // changes. The remembered logout lambda is rebuilt only when one of the five keyed
                // objects changes.
                HomeScreen(savedUsername.value, savedPassword.value, expirationDate.value, expirationEpochSeconds.value, remember(activity, savedUsername, savedPassword, expirationDate, expirationEpochSeconds) {
                    {
                        // Resets all four fields to exactly the values the Init objects create, so
                        // the logged-out state matches their starting state.
                        savedUsername.value = ""
                        savedPassword.value = ""
                        expirationDate.value = "Cargando..."
                        expirationEpochSeconds.value = null
                    }
                })
            }
            // Placed after the screen inside the Box so it draws above it. Because initialOffsetY
            // = { it }, the text starts one full height below its slot; for example, text 40 px
            // tall slides up 40 px while fading in, and leaves the same way.
            AnimatedVisibility(visible = showExitHint.value, modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 18.dp), enter = slideInVertically(initialOffsetY = { it }) + fadeIn(), exit = slideOutVertically(targetOffsetY = { it }) + fadeOut()) {
                Text(text = "Presiona atrás otra vez para salir")
            }
            // The dialog needs both conditions: the flag alone with a null update shows nothing.
            if (showUpdateDialog.value && availableUpdate.value != null) {
                // Remembered without keys, so the same dismiss lambda is kept for as long as this
                // composable stays in composition.
                AlertDialog(onDismissRequest = remember {
                    {
                        showUpdateDialog.value = false
                    }
                }, confirmButton = {
                    TextButton(onClick = {
                        availableUpdate.value?.let { uriHandler.openUri(it.downloadUrl) }
                    }) {
                        // Opening the link does not clear showUpdateDialog, so the dialog stays
                        // visible after Descargar is tapped.
                        Text(text = "Descargar")
                    }
                }, dismissButton = {
                    TextButton(onClick = {
                        showUpdateDialog.value = false
                    }) {
                        // Clears only the flag; availableUpdate keeps its value, so setting the
                        // flag to true again shows the same update.
                        Text(text = "Más tarde")
                    }
                }, title = {
                    Text(text = "Actualización disponible")
                }, text = {
                    Text(text = availableUpdate.value?.safeNotes ?: "")
                })
            }
        }
    }
}
