/*
 * Shared base for the Robolectric UI tests: FreshSession resets sign-in, the picker's account and
 * the key store, the Compose rule then launches MainActivity, and the helpers drive screens by
 * their visible Spanish texts.
 */
package com.velbelio.autoreply

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.firebase.auth.FirebaseAuth
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Signs out and installs the key store stand-in before the activity starts. */
class FreshSession : ExternalResource() {
    /**
     * FirebaseAuth's instance and the picker's claims are process-wide, so without this a user or
     * account from an earlier test would carry over; null claims make a bare tap on the Google
     * button come back cancelled.
     */
    override fun before() {
        FirebaseAuth.getInstance().signOut()
        ShadowFrameworkCredentialManager.claims = null
        AndroidKeyStoreProvider.install()
    }
}

/** The app as Android starts it: MainActivity with the gate, signed out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi", shadows = [ShadowFrameworkCredentialManager::class])
abstract class AppTest {
    /**
     * Order 0 puts this rule outside the Compose rule (order 1), so the reset is done before
     * MainActivity is launched.
     */
    @get:Rule(order = 0)
    val session = FreshSession()

    @Suppress("DEPRECATION")
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    val activity get() = compose.activity

    /**
     * Polls the semantics tree until some node has the text; after 10 000 ms waitUntil throws and
     * the test fails.
     */
    fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Signs in through the login screen with the picker's account; returns its uid. */
    fun signIn(uid: String = "user-${System.nanoTime()}"): String {
        // The claims must be in place before the tap, because the shadow reads them when the app
        // asks for a credential.
        ShadowFrameworkCredentialManager.claims = ShadowFrameworkCredentialManager.madeUpAccount(uid)
        tapGoogle()
        return uid
    }

    fun tapGoogle() = compose.onNodeWithText("Continuar con Google", substring = true).performClick()

    /**
     * The notifications-access text marks the home screen, so this returns only after sign-in has
     * gone through.
     */
    fun signInToHome(uid: String = "user-${System.nanoTime()}"): String =
        signIn(uid).also { waitForText("Acceso a notificaciones") }

    /** Taps the index-th node showing the text, scrolled into view where it scrolls. */
    fun click(text: String, substring: Boolean = false, index: Int = 0) {
        val node = compose.onAllNodesWithText(text, substring = substring)[index]
        // performScrollTo throws for a node outside any scrollable container; that failure is
        // ignored so such nodes are still tapped.
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    /** Replaces the text of the index-th field with this label. */
    fun type(label: String, text: String, index: Int = 0) {
        compose.onAllNodesWithText(label)[index].performScrollTo().performTextReplacement(text)
    }

    /**
     * Each call signs in a fresh nanoTime-based uid, then taps the section's title on the home
     * screen.
     */
    internal fun openSection(section: AppSection) {
        signInToHome()
        click(section.title)
    }
}
