package com.norteno.tv

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.Socket
import java.time.Duration

/** Runs stubs/xtream_stub.py on 127.0.0.1:2095 (iptv.example through -Djdk.net.hosts.file) for the tests. */
object StubServer {
    private val dir = File(System.getProperty("stub.dir", "stubs"))
    private var process: Process? = null

    private fun listening() = runCatching { Socket("127.0.0.1", 2095).close() }.isSuccess

    fun start() {
        if (listening()) return
        process = ProcessBuilder("python3", File(dir, "xtream_stub.py").path)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
        repeat(100) { if (listening()) return else Thread.sleep(100) }
        error("stub server did not start")
    }

    fun stop() {
        process?.destroy()
        process?.waitFor()
        process = null
    }
}

typealias AppRule = AndroidComposeTestRule<*, out ComponentActivity>

/**
 * MainActivity under its compose rule, with the stub server running. Effects are queued as on a device
 * (StandardTestDispatcher), not run while the composition applies, so LoginScreen's first focus request
 * finds its fields, which BoxWithConstraints lays out later.
 */
abstract class AppTest {
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * Runs the main looper once the compose rule has closed the activity: work that the teardown posts
     * (Compose's global snapshot dispatch) would otherwise be dropped with the looper and stall every
     * later test.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() = try {
                base.evaluate()
            } finally {
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
    }.around(rule)

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStub() = StubServer.start()
    }
}

/** Moves Robolectric's clock, the main looper and the compose clock on by ms, in 100 ms steps. */
fun AppRule.pump(ms: Long) {
    repeat((ms / 100).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        mainClock.advanceTimeBy(100)
        Thread.sleep(5)
    }
}

/** Waits, with the clocks moving, until condition holds. */
fun AppRule.pumpUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        pump(100)
    }
}

fun AppRule.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

fun AppRule.waitText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
    pumpUntil(timeoutMs) { shows(text, substring) }

fun AppRule.waitGone(text: String, substring: Boolean = false) = pumpUntil { !shows(text, substring) }

fun AppRule.click(text: String, substring: Boolean = false) = onNodeWithText(text, substring).performClick()

fun AppRule.back() = runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }

/** Closes the update dialog that each start offers (it takes the touches). */
fun AppRule.skipUpdate() {
    waitText("Más tarde")
    click("Más tarde")
    waitGone("Más tarde")
}

/** Types the credentials into the login form and presses "Entrar". */
fun AppRule.enterCredentials(username: String, password: String, remember: Boolean = false) {
    onAllNodes(hasSetTextAction())[0].performTextReplacement(username)
    onAllNodes(hasSetTextAction())[1].performTextReplacement(password)
    if (remember) click("Recordar contraseña")
    click("Entrar")
}

fun AppRule.logIn(username: String = "demo", password: String = "demo123", remember: Boolean = false) {
    skipUpdate()
    enterCredentials(username, password, remember)
    waitText("TV en vivo")
}

/** On a TV the form is walked with the D-pad: down to "Entrar" (slot 3), then Enter. */
fun AppRule.tvLogIn() {
    skipUpdate()
    val fields = onAllNodes(hasSetTextAction())
    fields[0].performTextReplacement("demo")
    fields[1].performTextReplacement("demo123")
    fields[0].performKeyInput { repeat(3) { pressKey(Key.DirectionDown) }; pressKey(Key.Enter) }
    waitText("TV en vivo")
}
