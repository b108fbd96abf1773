/*
 * Checks the login and home screens through Compose. A cancelled sign-in and a token lacking a
 * subject each leave the user on the login screen with a message. A successful sign-in creates a
 * users document with a three-day FREE trial. The home switches write the service and keyword
 * flags, and a button sends the user to the system's notification-access settings.
 * ShadowFrameworkCredentialManager.claims sets what the Google sign-in returns: null ends it as
 * cancelled, and a map becomes the token's claims.
 */
package com.velbelio.autoreply

import android.content.ComponentName
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.onNodeWithText
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SignInAndHomeTest : AppTest() {
    @Test
    fun cancelledAndFailedSignInShowTheirMessageOnTheLoginScreen() {
        waitForText("Bienvenido a AutoReply")
        // null claims make the credential request end as cancelled.
        ShadowFrameworkCredentialManager.claims = null
        tapGoogle()
        waitForText("Inicio de sesión cancelado.")

        // A token without a subject is refused before it reaches the sign-in service.
        ShadowFrameworkCredentialManager.claims = mapOf("email" to "sin.id@example.com")
        tapGoogle()
        waitForText("ID token missing required field: sub")
        compose.onNodeWithText("Bienvenido a AutoReply").assertExists()
    }

    @Test
    fun signInReachesTheHomeAndStartsAThreeDayTrial() {
        val uid = signInToHome()
        val document = FirebaseFirestore.getInstance().collection("users").document(uid).get().result
        assertEquals("FREE", document.getString("plan"))
        assertEquals("ana.demo@example.com", document.getString("email"))
        val trialLeft = document.getTimestamp("trialEndsAt")!!.toDate().time - System.currentTimeMillis()
        // The trial must end at most one minute short of three days from now, that is between
        // 259,140,000 and 259,200,000 ms ahead.
        assertTrue(trialLeft in (3 * DAY - 60_000)..(3 * DAY))
    }

    @Test
    fun homeSwitchesTheServiceAndOpensNotificationAccessSettings() {
        signInToHome()
        // A new user starts with the service off.
        assertFalse(ReplyStorage.isServiceEnabled(activity))
        click("Respuestas automáticas")
        compose.onNodeWithText("Respuestas automáticas").assertIsOn()
        assertTrue(ReplyStorage.isServiceEnabled(activity))
        click("Respuestas automáticas")
        compose.onNodeWithText("Respuestas automáticas").assertIsOff()
        assertFalse(ReplyStorage.isServiceEnabled(activity))

        // Keyword replies start on, so one click turns them off.
        click("Respuestas por palabras clave")
        assertFalse(ReplyStorage.areKeywordRepliesEnabled(activity))

        compose.onNodeWithText("Acceso no concedido").assertExists()
        click("Abrir ajustes de notificaciones")
        assertEquals(
            Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
            shadowOf(activity).nextStartedActivity.action
        )

        // Access is granted in the system's settings; the app re-reads it when it comes back.
        val listener = ComponentName(activity, AutoReplyNotificationService::class.java).flattenToString()
        // Puts this app's service component into the secure setting that lists the enabled
        // notification listeners.
        Settings.Secure.putString(activity.contentResolver, "enabled_notification_listeners", listener)
        // Dropping to STARTED and returning to RESUMED runs the resume path again with access now
        // granted.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("Acceso concedido").assertExists()
    }

    private companion object {
        /**
         * Milliseconds in a day: 86,400,000.
         */
        const val DAY = 24L * 60 * 60 * 1000
    }
}
