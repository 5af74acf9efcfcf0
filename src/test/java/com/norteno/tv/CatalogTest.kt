/*
 * Drives the movie and series screens end to end against the stub server, finding and clicking
 * everything by its on-screen text. Each test logs in through the AppTest rule, walks from a
 * section to a category to a title, then acts and waits for the texts that should follow. One test
 * also reads the progress the player stored for id 201. The failure test stops the stub partway
 * through and restarts it in a finally block, because the server is started only once, before the
 * class, and the later tests need it.
 */
package com.norteno.tv

import android.content.Context
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norteno.tv.ui.getWatchProgressFor
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CatalogTest : AppTest() {
    /** Logs in and opens title from category in section, then waits until shown is on screen. */
    private fun open(section: String, category: String, title: String, shown: String) {
        rule.logIn()
        rule.click(section)
        rule.waitText(category)
        rule.click(category)
        // The match is by substring, so a title shown inside a longer label is still found.
        rule.waitText(title, substring = true)
        rule.click(title, substring = true)
        rule.waitText(shown)
    }

    private fun openRescate() = open("Películas", "Acción", "El Último Rescate", "Un piloto retirado vuelve para una última misión.")

    @Test
    fun aMovieMarkedFavoriteIsListedUnderFavorites() {
        openRescate()
        // The rating is only part of a longer label, so a substring match is needed.
        assertTrue(rule.shows("★ 7.2", substring = true))
        rule.click("Agregar a favoritos")
        rule.waitText("Quitar de favoritos")
        // Two backs leave the detail and the title list and land on the section's list, where the
        // Favoritos entry sits next to the categories.
        rule.back()
        rule.back()
        rule.click("Favoritos")
        rule.waitText("El Último Rescate", substring = true)
    }

    @Test
    fun aMovieLeftPartWayIsListedUnderContinueWatching() {
        openRescate()
        rule.click("Reproducir")
        // Seeing 00:01 means at least one second has played before the player is left.
        rule.waitText("00:01")
        rule.back()
        rule.waitText("Reproducir")
        // The progress is read only after the detail's Reproducir button is back on screen.
        val progress = getWatchProgressFor(ApplicationProvider.getApplicationContext<Context>(), "201")
        // For the stub's 3 000 ms clip, the saved position must be at least the second already
        // seen and fall short of 2 900 ms, so a clip stored as played through fails.
        assertTrue(progress != null && progress.positionMs in 1_000..2_900 && progress.durationMs == 3_000L)
        rule.back()
        rule.back()
        rule.click("Seguir viendo")
        rule.waitText("El Último Rescate", substring = true)
    }

    @Test
    fun anEpisodeGoesOnToTheNextByButtonAndAtItsEnd() {
        open("Series", "Drama", "Tierra de Sombras", "T1 E1 · El Regreso")
        // Episodes of both seasons are listed on the same detail.
        assertTrue(rule.shows("T2 E1 · Nuevo Comienzo"))
        rule.click("T1 E1 · El Regreso")
        rule.waitText("Siguiente")
        assertTrue(rule.shows("El Regreso"))
        rule.click("Siguiente")
        rule.waitText("La Herencia")
        // Paused, so only the long press can go on: it must reach the second episode's own next.
        rule.waitText("Pausa")
        rule.click("Pausa")
        rule.waitText("Reproducir")
        // A long press anywhere on the player, while it is paused, is the only way left to move to
        // the next episode.
        rule.onRoot().performTouchInput { longClick() }
        rule.waitText("Tormenta")
        rule.back()
        rule.click("T1 E2 · La Herencia")
        rule.waitText("La Herencia")
        // The longer timeout gives the episode time to play to its end, so the player can move on
        // to Tormenta by itself.
        rule.waitText("Tormenta", timeoutMs = 30_000)
    }

    @Test
    fun aFailedRequestShowsAMessage() {
        rule.logIn()
        // From here on every request to the server fails.
        StubServer.stop()
        try {
            rule.click("Películas")
            rule.waitText("No se pudo cargar. Revisá tu conexión.")
            // With the server down, the test still expects the Favoritos screen to open.
            rule.click("Favoritos")
            rule.waitText("Favoritos")
        } finally {
            // StubServer.start does nothing if the port is already listening. Otherwise it
            // relaunches the script for the tests that follow.
            StubServer.start()
        }
    }
}
