/*
 * Tests the live TV screen against the stub's channel lists. This covers choosing a category,
 * searching channels, recents and favorites, touch gestures on the player, the player menu,
 * reconnecting, and remote keys on a TV-sized configuration. The helpers build on each other: one
 * opens the channel list, another picks a channel from Deportes and closes the lists, and a third
 * opens the menu with a tap on the center of the player. Throughout, a text appearing or
 * disappearing is the only signal that a step has taken effect.
 */
package com.norteno.tv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.click
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.swipeLeft
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class LiveTvTest : AppTest() {
    private fun openLive() {
        rule.logIn()
        rule.click("TV en vivo")
        // Canal Noticias appearing is the sign that the channel list has loaded.
        rule.waitText("Canal Noticias")
    }

    /** Plays a channel from the Deportes list, then closes the lists. */
    private fun playFromDeportes(channel: String) {
        openLive()
        rule.click("Deportes")
        // Canal Noticias is not in Deportes, so its disappearing confirms the filter was applied.
        rule.waitGone("Canal Noticias")
        rule.click(channel)
        // Closing the lists leaves the player in full view. The search field disappearing confirms
        // they are gone.
        rule.click("✕")
        rule.waitGone("Buscar canal")
    }

    private fun openMenu() {
        // A tap on the center of the player brings up the menu, which offers Recargar.
        rule.onRoot().performTouchInput { click(center) }
        rule.waitText("Recargar")
    }

    @Test
    fun categoriesChannelsSearchAndPlayback() {
        openLive()
        listOf("Todos", "Favoritos", "Recientes", "Noticias", "Deportes", "Películas 24/7", "Fútbol Total", "Acción 24/7").forEach {
            assertTrue(it, rule.shows(it))
        }
        rule.click("Deportes")
        rule.waitGone("Canal Noticias")
        assertTrue(rule.shows("Deportes 1"))
        // A lowercase query is expected to still match Fútbol Total and to drop Deportes 1.
        rule.onNodeWithText("Buscar canal").performTextReplacement("fút")
        rule.waitGone("Deportes 1")
        rule.click("Fútbol Total")
        // The channel just played must appear under Recientes.
        rule.click("Recientes")
        rule.waitText("Fútbol Total")
        rule.click("✕")
        openMenu()
        // Along with its other options, the menu reports the player state, which should be READY
        // once the stream plays.
        rule.waitText("Estado: READY", substring = true)
    }

    @Test
    fun aSwipeLeftPlaysTheNextChannel() {
        playFromDeportes("Deportes 1")
        rule.waitText("Deportes 1")
        // A swipe to the left is expected to play Fútbol Total, the channel listed after Deportes
        // 1 in Deportes.
        rule.onRoot().performTouchInput { swipeLeft() }
        rule.waitText("Fútbol Total")
    }

    @Test
    fun verticalDragsSetVolumeOnTheRightAndBrightnessOnTheLeft() {
        playFromDeportes("Deportes 1")
        // Dragging upward on the right side, from 80 % of the height to 30 %, changes the volume.
        rule.onRoot().performTouchInput { swipe(Offset(width * 0.8f, height * 0.8f), Offset(width * 0.8f, height * 0.3f)) }
        rule.waitText("Volumen", substring = true)
        // Waiting for the volume indicator to vanish keeps the next drag from being read as part
        // of the same gesture.
        rule.waitGone("Volumen", substring = true)
        // Dragging downward on the left side lowers the brightness, which the window attribute
        // below checks.
        rule.onRoot().performTouchInput { swipe(Offset(width * 0.2f, height * 0.3f), Offset(width * 0.2f, height * 0.8f)) }
        rule.waitText("Brillo", substring = true)
        assertTrue(rule.activity.window.attributes.screenBrightness < 0.5f)
    }

    @Test
    fun aLongPressMakesAFavorite() {
        openLive()
        // Only a long press marks a channel; the star then confirms it.
        rule.onNodeWithText("Acción 24/7").performTouchInput { longClick() }
        rule.waitText("★")
        rule.click("Favoritos")
        rule.waitGone("Canal Noticias")
        assertTrue(rule.shows("Acción 24/7"))
    }

    @Test
    fun theMenuCyclesPictureSizeAndSubtitles() {
        playFromDeportes("Deportes 1")
        openMenu()
        // Each click on the picture option moves it to the next size, here from Ajustar to Zoom.
        rule.click("Imagen: Ajustar")
        rule.waitText("Imagen: Zoom")
        rule.waitText("Estado: READY", substring = true)
        // The HLS video carries a closed-caption track, off at first.
        rule.click("Subtítulos: Desactivados")
        // One click moves subtitles from off to the first track.
        rule.waitGone("Subtítulos: Desactivados")
        // More than one node carries this text, so onNodeWithText would fail. The last one is
        // clicked, which must return subtitles to off.
        rule.onAllNodesWithText("Subtítulos: Pista 1").onLast().performClick()
        rule.waitText("Subtítulos: Desactivados")
        rule.click("Agregar a favoritos")
        rule.waitText("Quitar de favoritos")
    }

    @Test
    fun aStreamTheServerCannotServeReconnects() {
        playFromDeportes("Canal Caído")
        // Canal Caído points to a stream the stub cannot serve, and the player is expected to show
        // that it is trying again.
        rule.waitText("Reconectando...")
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun onTvEnterPlaysAndDownZapsToTheNextChannel() {
        rule.tvLogIn()
        // Enter opens the focused card, which is live TV, as the channel list then shows.
        rule.onRoot().performKeyInput { pressKey(Key.Enter) }
        rule.waitText("Canal Noticias")
        // Enter on the list plays the focused channel and closes the lists.
        rule.onRoot().performKeyInput { pressKey(Key.Enter) }
        rule.waitGone("Buscar canal")
        // With the lists closed, Down is expected to zap to the next channel, Noticias 24.
        rule.onRoot().performKeyInput { pressKey(Key.DirectionDown) }
        rule.waitText("Noticias 24")
        // Enter during playback opens the menu rather than bringing the channel lists back.
        rule.onRoot().performKeyInput { pressKey(Key.Enter) }
        rule.waitText("Recargar")
        assertFalse(rule.shows("Buscar canal"))
    }
}
