// The app's start on this machine. Android is the host that starts an app; here Robolectric
// stands in for it: it launches MainActivity (the launcher), prints what the screen shows, taps
// "Continuar con Google" (answered by ShadowFrameworkCredentialManager) and prints the screen the
// real gate leads to. Run it with the command in the README.
package com.velbelio.autoreply

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi", shadows = [ShadowFrameworkCredentialManager::class])
class AppStart {
    @Suppress("DEPRECATION")
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        AndroidKeyStoreProvider.install()
        compose.waitForIdle()
        println("===== Pantalla al abrir la app =====\n" + compose.screenText())
        compose.onNodeWithText("Continuar con Google", substring = true).performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Acceso a notificaciones")).fetchSemanticsNodes().isNotEmpty() }
        println("===== Pantalla tras iniciar sesión con Google =====\n" + compose.screenText())
    }
}

/** Every text the screen shows, in order; a text field's content in brackets. */
fun ComposeTestRule.screenText(): String {
    val lines = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text.trim() }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { lines += "[${it.text}]" }
        node.children.forEach(::walk)
    }
    walk(onRoot(useUnmergedTree = true).fetchSemanticsNode())
    return lines.filter { it.isNotBlank() }.joinToString("\n")
}
