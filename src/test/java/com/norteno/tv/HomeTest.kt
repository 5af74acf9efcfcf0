package com.norteno.tv

import android.content.Context
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norteno.tv.ui.BrowserItem
import com.norteno.tv.ui.BrowserItemType
import com.norteno.tv.ui.saveWatchProgress
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class HomeTest : AppTest() {
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    /** Progress as the player saves it: 2 s into the stub's 3 s clip of movie 202. */
    private fun watchedFronteraNorte() = saveWatchProgress(
        context,
        BrowserItem(id = "202", title = "Frontera Norte", streamUrl = "http://iptv.example:2095/movie/demo/demo123/202.mp4", type = BrowserItemType.MOVIE),
        2_000, 3_000
    )

    @Test
    fun thePortalShowsTheSectionsAndTheContinueRow() {
        watchedFronteraNorte()
        rule.logIn()
        listOf("TV en vivo", "Películas", "Series", "Seguir viendo", "Frontera Norte").forEach { assertTrue(it, rule.shows(it)) }
    }

    @Test
    fun aContinueWatchingItemResumesAtItsSavedPosition() {
        watchedFronteraNorte()
        rule.logIn()
        rule.click("Frontera Norte")
        rule.waitText("00:03")
        assertTrue(rule.shows("00:02"))
    }

    @Test
    fun searchFindsATitleInTheSectionsCatalogAndOpensIt() {
        rule.logIn()
        rule.click("Películas")
        rule.onNodeWithText("Buscar en Películas").performTextReplacement("rescate")
        rule.waitText("El Último Rescate", substring = true)
        assertFalse(rule.shows("Frontera Norte", substring = true))
        rule.click("El Último Rescate", substring = true)
        rule.waitText("Un piloto retirado vuelve para una última misión.")
    }

    @Test
    fun logoutReturnsToTheLoginAndForgetsTheSession() {
        rule.logIn(remember = true)
        rule.onNodeWithContentDescription("Ajustes").performClick()
        rule.click("Logout")
        rule.waitText("Entrar")
        assertTrue(context.getSharedPreferences("norteno_session", Context.MODE_PRIVATE).all.isEmpty())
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
        rule.onRoot().performKeyInput { pressKey(Key.DirectionDown); pressKey(Key.Enter) }
        rule.waitText("-10s")
        assertTrue(rule.shows("Frontera Norte"))
        rule.back()
        rule.waitText("Series")
        rule.onRoot().performKeyInput { pressKey(Key.DirectionUp); pressKey(Key.DirectionRight); pressKey(Key.DirectionRight); pressKey(Key.Enter) }
        rule.waitText("Drama")
    }
}
