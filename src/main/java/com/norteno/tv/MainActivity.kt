/*
 * Hosts the app's single Compose tree and ties the account, update and back-press state to the
 * activity. onCreate remembers the saved session, the expiry and the dialog flags. It starts one
 * update check and an expiry lookup for each change of credentials. It then passes all of this
 * state to the surface object that draws the screens. The activity also reads and writes
 * PlaybackPipState, so that leaving the app during playback enters picture-in-picture and the flag
 * follows the mode the system reports.
 */
package com.norteno.tv

import android.app.PictureInPictureParams
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalUriHandler
import androidx.core.content.pm.PackageInfoCompat
import com.norteno.tv.data.XtreamApi
import com.norteno.tv.update.UpdateInfo
import com.norteno.tv.update.checkForUpdate
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * How long the exit hint stays up; a second back press inside this window finishes the activity.
 */
private const val EXIT_HINT_MS = 2_000L

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val savedUsername = remember(calculation = MainActivitySavedUsernameInit)
            val savedPassword = remember(calculation = MainActivitySavedPasswordInit)
            val expirationDate = remember(calculation = MainActivityExpirationDateInit)
            val expirationEpochSeconds = remember(calculation = MainActivityExpirationEpochSecondsInit)
            val showExitHint = remember { mutableStateOf(false) }
            val showUpdateDialog = remember { mutableStateOf(false) }
            val availableUpdate = remember { mutableStateOf<UpdateInfo?>(null) }
            // Counts as logged in only when both saved fields are non-blank; one blank field means
            // logged out.
            val isLoggedIn = savedUsername.value.isNotBlank() && savedPassword.value.isNotBlank()

            // Keyed on Unit, so the update check runs once while this content stays composed; any
            // exception from checkForUpdate becomes null, which keeps the dialog hidden.
            LaunchedEffect(Unit) {
                val versionCode = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
                availableUpdate.value = runCatching { checkForUpdate(versionCode) }.getOrNull()
                showUpdateDialog.value = availableUpdate.value != null
            }

            // The account's expiry, once per login; logout puts back "Cargando..." and null.
            LaunchedEffect(savedUsername.value, savedPassword.value) {
                if (isLoggedIn) {
                    val expDate = runCatching { XtreamApi.getExpirationDate(savedUsername.value, savedPassword.value) }
                    // A numeric answer is read as epoch seconds and multiplied by 1000 for Date's
                    // milliseconds. A successful non-numeric answer is shown as it comes, a
                    // successful null shows "Sin vencimiento", and a failed call shows "No
                    // disponible".
                    val epochSeconds = expDate.getOrNull()?.toLongOrNull()
                    expirationEpochSeconds.value = epochSeconds
                    expirationDate.value = when {
                        epochSeconds != null -> SimpleDateFormat("dd/MM/yyyy", Locale.US).format(Date(epochSeconds * 1000L))
                        expDate.isSuccess -> expDate.getOrNull() ?: "Sin vencimiento"
                        else -> "No disponible"
                    }
                }
            }

            // Screens composed later (home stages, players) take back first; this is the last stop.
            BackHandler {
                // The first press only shows the hint; a press while the hint is shown finishes
                // the activity.
                if (showExitHint.value) finish() else showExitHint.value = true
            }
            // Keyed on the flag, so each time the hint turns on, a fresh timer clears it after
            // EXIT_HINT_MS.
            LaunchedEffect(showExitHint.value) {
                if (showExitHint.value) {
                    delay(EXIT_HINT_MS)
                    showExitHint.value = false
                }
            }

            // Receives every state holder and the current UriHandler, and is invoked at once to
            // compose the screens.
            MainActivityOnCreateSurface(
                isLoggedIn, savedUsername, savedPassword, this, expirationDate, expirationEpochSeconds,
                showExitHint, showUpdateDialog, availableUpdate, LocalUriHandler.current
            )()
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Picture-in-picture is entered only while the shared playback flag says a stream is
        // playing; otherwise leaving the app behaves as usual.
        if (PlaybackPipState.isPlaying) {
            enterPictureInPictureMode(PictureInPictureParams.Builder().build())
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Keeps PlaybackPipState.isInPip in step with the mode the system reports.
        PlaybackPipState.isInPip = isInPictureInPictureMode
    }
}
