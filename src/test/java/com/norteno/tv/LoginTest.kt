/*
 * Drives the login screen through the rule inherited from AppTest and checks two things: what the
 * screen shows, and what ends up in the "norteno_session" shared preferences. The tests cover a
 * right login, a wrong one, a blank one and one with no server. They then replay a saved session
 * by recreating the activity, and walk the form with a D-pad on a television configuration. Tests
 * that stop StubServer restart it in a finally block, so the server is back for later tests even
 * when an assertion fails. Expected texts are the app's Spanish strings.
 */
package com.norteno.tv

import android.content.Context
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norteno.tv.ui.saveLoginLocalState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class LoginTest : AppTest() {
    /**
     * Declared with get() so every read fetches the preferences again from the application
     * context, instead of the test object holding one instance.
     */
    private val prefs get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("norteno_session", Context.MODE_PRIVATE)

    @Test
    fun aRightAccountOpensTheHomeScreen() {
        rule.logIn()
        assertTrue(rule.shows("Películas"))
        // A login without the remember option must leave the session preferences completely empty.
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun aWrongPasswordIsRefused() {
        rule.skipUpdate()
        // The password differs from demo123, which the other tests log in with. The server refuses
        // it and the form, with its Entrar button, stays on screen.
        rule.enterCredentials("demo", "nope")
        rule.waitText("Usuario o contraseña incorrectos")
        assertTrue(rule.shows("Entrar"))
    }

    @Test
    fun anEmptyFieldAsksForBoth() {
        rule.skipUpdate()
        // A password made only of spaces gets the fill-in message, not the wrong-credentials one.
        rule.enterCredentials("demo", "   ")
        rule.waitText("Completá usuario y contraseña")
    }

    @Test
    fun noServerMeansNoConnection() {
        rule.skipUpdate()
        // With the server stopped the login cannot connect. The finally block restarts it so one
        // failure cannot break the tests that follow.
        StubServer.stop()
        try {
            rule.enterCredentials("demo", "demo123")
            rule.waitText("No se pudo conectar")
        } finally {
            StubServer.start()
        }
    }

    @Test
    fun aRememberedSessionLogsInByItselfOnTheNextStart() {
        rule.logIn(remember = true)
        assertEquals("demo", prefs.getString("username", null))
        // Recreating the activity after a remembered login must reach the home screen's "TV en
        // vivo" without typing the credentials again.
        rule.activityRule.scenario.recreate()
        rule.waitText("TV en vivo")
    }

    @Test
    fun aStoredSessionTheServerRefusesIsCleared() {
        // Seeds a stored session whose password differs from demo123. The automatic login on
        // recreation is refused, and the stored values must then be wiped.
        saveLoginLocalState(ApplicationProvider.getApplicationContext(), "demo", "old-password", true)
        rule.activityRule.scenario.recreate()
        rule.waitText("La sesión guardada falló. Ingresá de nuevo.")
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun aStoredSessionIsKeptWhenTheServerCannotBeReached() {
        saveLoginLocalState(ApplicationProvider.getApplicationContext(), "demo", "demo123", true)
        StubServer.stop()
        try {
            rule.activityRule.scenario.recreate()
            rule.waitText("No se pudo conectar")
            // An unreachable server is not treated like refused credentials: the stored password
            // survives.
            assertEquals("demo123", prefs.getString("password", null))
        } finally {
            StubServer.start()
        }
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun onTvTheDpadWalksTheFormAndEnterLogsIn() {
        rule.skipUpdate()
        // Both text fields carry a set-text action. In composition order, index 0 is the username
        // and index 1 is the password.
        val username = rule.onAllNodes(hasSetTextAction())[0]
        username.performTextReplacement("demo")
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("demo123")
        val remember = rule.onNode(isToggleable())
        remember.assertIsOff()
        // From the username field, two Down presses reach the remember toggle and Enter switches
        // it on.
        username.performKeyInput { pressKey(Key.DirectionDown); pressKey(Key.DirectionDown); pressKey(Key.Enter) }
        remember.assertIsOn()
        // One more Down then Enter submits the form. The username check below proves the session
        // was remembered because the toggle was on.
        username.performKeyInput { pressKey(Key.DirectionDown); pressKey(Key.Enter) }
        rule.waitText("TV en vivo")
        assertEquals("demo", prefs.getString("username", null))
    }
}
