/*
 * Checks behaviour owned by the activity: the update dialog at start, the account expiry under
 * settings, the double back press that closes the app, and picture-in-picture when the user leaves
 * during playback. Robolectric shadows expose what a real device would hide: the intent started by
 * the download button, and the activity's finishing and picture-in-picture flags. PlaybackPipState
 * is read directly to confirm its playing and in-PiP flags follow the activity.
 */
package com.norteno.tv

import android.content.Intent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(AndroidJUnit4::class)
class MainActivityTest : AppTest() {
    @Test
    fun startShowsTheLoginAndTheUpdateDialog() {
        assertTrue(rule.shows("Entrar"))
        rule.waitText("Actualización disponible")
        assertTrue(rule.shows("Mejoras en TV en vivo.", substring = true))
        rule.click("Descargar")
        // The download button sends an ACTION_VIEW intent for the apk. The shadow records it
        // instead of launching anything, and the dialog stays up afterwards.
        val opened = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("http://iptv.example:2095/downloads/norteno-play-1.1.0.apk", opened.dataString)
        assertTrue(rule.shows("Actualización disponible"))
        // Only "Más tarde" dismisses the dialog, and the login form stays behind it.
        rule.click("Más tarde")
        rule.waitGone("Actualización disponible")
        assertTrue(rule.shows("Entrar"))
    }

    @Test
    fun expiryIsShownAfterLogin() {
        rule.logIn()
        rule.onNodeWithContentDescription("Ajustes").performClick()
        rule.click("My account")
        // Date takes milliseconds, so the epoch seconds are multiplied by 1000. The date is then
        // formatted like the screen's dd/MM/yyyy with a fixed locale, so the expected text does
        // not depend on the test machine's locale.
        val expected = SimpleDateFormat("dd/MM/yyyy", Locale.US).format(Date(1830297600L * 1000L))
        rule.waitText("Vence: $expected")
        assertTrue(rule.shows("Usuario: demo"))
        assertTrue(rule.shows("Días restantes:", substring = true))
    }

    @Test
    fun backShowsTheExitHintAndASecondBackCloses() {
        rule.logIn()
        rule.back()
        rule.waitText("Presiona atrás otra vez para salir")
        assertFalse(rule.activity.isFinishing)
        // The second back press, while the hint is still up, finishes the activity.
        rule.back()
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun theExitHintGoesAwayAndBackThenOnlyShowsItAgain() {
        rule.logIn()
        rule.back()
        rule.waitText("Presiona atrás otra vez para salir")
        // Advancing the clock by 2.5 seconds hides the hint. The next back press then counts as a
        // first press again and the activity keeps running.
        rule.pump(2_500)
        assertFalse(rule.shows("Presiona atrás otra vez para salir"))
        rule.back()
        assertFalse(rule.activity.isFinishing)
    }

    @Test
    fun leavingDuringPlaybackEntersPictureInPictureWhichHidesTheControls() {
        rule.logIn()
        rule.click("Películas")
        rule.click("Acción")
        rule.waitText("El Último Rescate", substring = true)
        rule.click("El Último Rescate", substring = true)
        rule.waitText("Reproducir")
        rule.click("Reproducir")
        // "-10s" is a player control, so seeing it means playback started with its controls
        // visible.
        rule.waitText("-10s")
        assertTrue(PlaybackPipState.isPlaying)
        // Simulates the user leaving the app. Because PlaybackPipState.isPlaying is true, the
        // activity enters picture-in-picture.
        InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(rule.activity)
        assertTrue(rule.activity.isInPictureInPictureMode)
        // The test delivers the mode change itself on the UI thread, so that PlaybackPipState and
        // the controls react to it.
        rule.runOnUiThread { rule.activity.onPictureInPictureModeChanged(true, rule.activity.resources.configuration) }
        assertTrue(PlaybackPipState.isInPip)
        // While in picture-in-picture the player controls leave the screen.
        rule.waitGone("-10s")
        rule.runOnUiThread { rule.activity.onPictureInPictureModeChanged(false, rule.activity.resources.configuration) }
        assertFalse(PlaybackPipState.isInPip)
    }

    @Test
    fun leavingWithNoPlayerStaysOutOfPictureInPicture() {
        rule.logIn()
        InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(rule.activity)
        // With nothing playing, leaving the app does not enter picture-in-picture.
        assertFalse(rule.activity.isInPictureInPictureMode)
    }
}
