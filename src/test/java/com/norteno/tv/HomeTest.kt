/*
 * Tests the home screen: its section cards, the continue-watching row, search inside a section,
 * logout, and D-pad navigation on a TV-sized configuration. Progress is saved directly with
 * saveWatchProgress before logging in, so the row has an entry when the home appears. The TV test
 * sends keys in two ways. It uses the compose test's key injection on the root, and it also builds
 * KeyEvents from a fake D-pad input device and dispatches them through the activity, as a hardware
 * remote would, pumping the clocks after each half of every key press.
 */
package com.norteno.tv

import android.content.Context
import android.hardware.input.InputManager
import android.view.InputDevice
import android.view.KeyEvent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norteno.tv.ui.BrowserItem
import com.norteno.tv.ui.BrowserItemType
import com.norteno.tv.ui.saveWatchProgress
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.InputDeviceBuilder

@RunWith(AndroidJUnit4::class)
class HomeTest : AppTest() {
    /**
     * This id is used both to register the fake D-pad input device and to stamp the key events
     * that remote sends.
     */
    private val remoteId = 7
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    /** Progress as the player saves it: 2 s into the stub's 3 s clip of movie 202. */
    private fun watchedFronteraNorte() = saveWatchProgress(
        context,
        BrowserItem(id = "202", title = "Frontera Norte", streamUrl = "http://iptv.example:2095/movie/demo/demo123/202.mp4", type = BrowserItemType.MOVIE),
        2_000, 3_000
    )

    @Test
    fun thePortalShowsTheSectionsAndTheContinueRow() {
        // The progress is saved before login, so it is already stored when the home screen first
        // shows.
        watchedFronteraNorte()
        rule.logIn()
        // Each text is also used as the assertion message, so a failure names the missing text.
        listOf("TV en vivo", "Películas", "Series", "Seguir viendo", "Frontera Norte").forEach { assertTrue(it, rule.shows(it)) }
        // On the phone's portrait screen each card shows its title and subtitle whole.
        listOf("TV en vivo", "Canales en directo", "Películas", "Estrenos y clásicos", "Series", "Temporadas completas").forEach { text ->
            val layout = mutableListOf<TextLayoutResult>()
            // useUnmergedTree reaches the text node itself rather than the merged card. The
            // GetTextLayoutResult action fills the list with that text's layout.
            rule.onNodeWithText(text, useUnmergedTree = true).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layout)
            // The node has exactly one layout, and didOverflowHeight is false only if the text
            // fits its height without being cut off.
            assertFalse(text, layout.single().didOverflowHeight)
        }
    }

    @Test
    fun aContinueWatchingItemResumesAtItsSavedPosition() {
        watchedFronteraNorte()
        rule.logIn()
        rule.click("Frontera Norte")
        // 00:03 is the clip's length, so the player is up and has loaded the stream.
        rule.waitText("00:03")
        // Showing 00:02 alongside the length means playback resumed from the saved 2 000 ms rather
        // than from zero.
        assertTrue(rule.shows("00:02"))
    }

    @Test
    fun searchFindsATitleInTheSectionsCatalogAndOpensIt() {
        rule.logIn()
        rule.click("Películas")
        // The search field is found by its placeholder text, which names the section.
        rule.onNodeWithText("Buscar en Películas").performTextReplacement("rescate")
        rule.waitText("El Último Rescate", substring = true)
        // The other movie must be filtered out of the results.
        assertFalse(rule.shows("Frontera Norte", substring = true))
        rule.click("El Último Rescate", substring = true)
        rule.waitText("Un piloto retirado vuelve para una última misión.")
    }

    @Test
    fun logoutReturnsToTheLoginAndForgetsTheSession() {
        // Remembering the password gives logout a stored session to erase.
        rule.logIn(remember = true)
        rule.onNodeWithContentDescription("Ajustes").performClick()
        rule.click("Logout")
        rule.waitText("Entrar")
        // The session preferences file must be left with no entries at all.
        assertTrue(context.getSharedPreferences("norteno_session", Context.MODE_PRIVATE).all.isEmpty())
        // Recreating the activity checks that no session survives: after startup has had time to
        // run, the app must show the login form again instead of the home.
        rule.activityRule.scenario.recreate()
        rule.pump(2_000)
        assertTrue(rule.shows("Entrar"))
        assertFalse(rule.shows("TV en vivo"))
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun onTvTheDpadMovesOverTheCardsAndTheRow() {
        watchedFronteraNorte()
        rule.tvLogIn()
        // After tvLogIn, Down and then Enter on the root select and open the continue-watching
        // entry. The player's -10s control confirms that playback started.
        rule.onRoot().performKeyInput { pressKey(Key.DirectionDown); pressKey(Key.Enter) }
        rule.waitText("-10s")
        assertTrue(rule.shows("Frontera Norte"))
        rule.back()
        rule.waitText("Series")
        // Up, two steps Right, then Center on the cards is expected to open Series, whose Drama
        // category then appears.
        remote(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        rule.waitText("Drama")
        assertFalse("the card's Enter opened the gear menu", rule.shows("Logout"))
        // The focus is left on the gear; Down past the search field reaches the rows: Favoritos, Seguir viendo, Drama.
        remote(*IntArray(4) { KeyEvent.KEYCODE_DPAD_DOWN }, KeyEvent.KEYCODE_DPAD_CENTER)
        // Opening Drama lists its series.
        rule.waitText("Tierra de Sombras", substring = true)
        remote(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER) // from the search field
        // The series detail lists its first episode.
        rule.waitText("El Regreso", substring = true)
        remote( // from a button above the list, down to episode 2
KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        // The player opened on the second episode, as the following assertion confirms.
        rule.waitText("-10s")
        assertTrue(rule.shows("La Herencia"))
    }

    /** Keys as a remote sends them: down, then up, from a D-pad device, through the activity. */
    private fun remote(vararg keys: Int) = keys.forEach { key ->
        if (InputDevice.getDevice(remoteId) == null) shadowOf(context.getSystemService(InputManager::class.java))
            .addInputDevice(InputDeviceBuilder.newBuilder().setId(remoteId).setName("remote").setSources(InputDevice.SOURCE_DPAD).build())
        // The remote device is registered on the first key, so InputDevice.getDevice finds it from
        // then on. Each key is then sent as a down and an up event, and the clocks are pumped for
        // 100 ms after each one so focus and the UI can react.
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { action ->
            val event = KeyEvent(0, 0, action, key, 0, 0, remoteId, 0, 0, InputDevice.SOURCE_DPAD)
            // Dispatching through the activity sends the key down the view hierarchy, the same way
            // a hardware key arrives.
            rule.runOnUiThread { rule.activity.dispatchKeyEvent(event) }
            rule.pump(100)
        }
    }
}
