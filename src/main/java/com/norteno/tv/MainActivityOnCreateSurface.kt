/*
 * Wraps the main screen content in a Material 3 Surface with a fixed background color and passes
 * every constructor argument unchanged to MainActivityOnCreateSurfaceContent. The caller owns the
 * shared MutableState holders, and this class only hands them on. Writes made inside the content
 * are therefore seen wherever those same holders are read.
 */
package com.norteno.tv

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler

import com.norteno.tv.update.UpdateInfo

internal class MainActivityOnCreateSurface(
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
        Surface(color = Color(0xFF07111F)) {
            // This builds a new content object on each recomposition and invokes it at once. That
            // is harmless because the object keeps no state of its own, and everything that
            // changes lives in the MutableState holders.
            MainActivityOnCreateSurfaceContent(isLoggedIn, savedUsername, savedPassword, activity, expirationDate, expirationEpochSeconds, showExitHint, showUpdateDialog, availableUpdate, uriHandler)()
        }
    }
}
