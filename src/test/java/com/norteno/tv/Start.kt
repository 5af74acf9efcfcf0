package com.norteno.tv

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.isRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The start as README gives it: the stub server and MainActivity under Robolectric (the Android host),
 * printing what the screen shows. With -Duser= and -Dpass= it then logs in and prints the home screen.
 */
@RunWith(AndroidJUnit4::class)
class Start : AppTest() {
    private fun printScreen(title: String) {
        val lines = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten().flatMap { node ->
                node.config.getOrElseNullable(SemanticsProperties.EditableText) { null }?.let { listOf(it.text) }
                    ?: node.config.getOrElseNullable(SemanticsProperties.Text) { null }?.map { it.text }.orEmpty()
            }
        }
        println("==== $title ====\n" + lines.filter { it.isNotBlank() }.joinToString("\n"))
    }

    @Test
    fun start() {
        rule.waitText("Entrar")
        rule.pump(1_000)
        printScreen("MainActivity")
        val user = System.getProperty("user") ?: return
        rule.logIn(user, System.getProperty("pass").orEmpty())
        rule.pump(1_000)
        printScreen("Home")
    }
}
