/*
 * Exercises the player screen: the control labels and play/pause state, the retry path for a
 * stream that fails, and TV remote keys. Each test first stores watch progress for a movie so it
 * shows in the home screen's continue-watching row after login. It then clicks the title there to
 * start playback. Reaching "Seguir viendo" again confirms that leaving the player returns to that
 * home row.
 */
package com.norteno.tv

import android.content.Context
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isFocusable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norteno.tv.ui.BrowserItem
import com.norteno.tv.ui.BrowserItemType
import com.norteno.tv.ui.saveWatchProgress
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class PlayerTest : AppTest() {
    /** A movie in continue watching, played from the home row. */
    private fun playFromContinueRow(id: String, title: String, login: () -> Unit = { rule.logIn() }) {
        // 1500 of 3000 ms sits between the start and the end, the range RulesTest shows is kept. A
        // position near the end would be dropped and the movie would not appear in the row.
        saveWatchProgress(
            ApplicationProvider.getApplicationContext<Context>(),
            BrowserItem(id = id, title = title, streamUrl = "http://iptv.example:2095/movie/demo/demo123/$id.mp4", type = BrowserItemType.MOVIE),
            1_500, 3_000
        )
        // login is a parameter so the TV test can log in with tvLogIn instead.
        login()
        rule.click(title)
    }

    @Test
    fun everyControlShowsItsWordAndPlayPauseFollowsThePlayer() {
        playFromContinueRow("203", "Persecución Nocturna")
        // The button reads "Pausa" while playing. After a click the player shows "Pausado" and the
        // button turns to "Reproducir".
        rule.waitText("Pausa")
        listOf("Volver", "-10s", "+10s", "Persecución Nocturna").forEach { assertTrue(it, rule.shows(it)) }
        rule.click("Pausa")
        rule.waitText("Pausado")
        rule.waitText("Reproducir")
        rule.click("-10s")
        // Resuming near 1.5 s, a 10-second rewind is expected to show 00:00 rather than a negative
        // time.
        rule.waitText("00:00")
        rule.click("Volver")
        rule.waitText("Seguir viendo")
    }

    @Test
    fun aStreamThatFailsShowsRetryAndBack() {
        // Stream 299 fails. Retrying hides "Reintentar" while it loads again, and the button
        // returns when the stream fails once more.
        playFromContinueRow("299", "Película Retirada")
        rule.waitText("Reintentar")
        rule.click("Reintentar")
        rule.waitGone("Reintentar")
        rule.waitText("Reintentar")
        // More than one node shows "Volver" at this point, so the last one is clicked.
        rule.onAllNodesWithText("Volver").onLast().performClick()
        rule.waitText("Seguir viendo")
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun onTvCenterPausesAndBackLeaves() {
        playFromContinueRow("203", "Persecución Nocturna") { rule.tvLogIn() }
        rule.waitText("Pausa")
        // The first key press of a remote focuses the player's own focusable surface, its first focus target.
        val player = rule.onAllNodes(isFocusable())[0]
        // Focus is requested directly so the key presses below reach the player.
        player.performSemanticsAction(SemanticsActions.RequestFocus)
        // Down then Center toggles playback to paused, which turns the label to "Reproducir".
        player.performKeyInput { pressKey(Key.DirectionDown); pressKey(Key.DirectionCenter) }
        rule.waitText("Reproducir")
        // The remote's Back key leaves the player for the home row.
        player.performKeyInput { pressKey(Key.Back) }
        rule.waitText("Seguir viendo")
    }
}
