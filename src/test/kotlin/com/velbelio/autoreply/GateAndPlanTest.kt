/*
 * Tests the access gate and the plan screen through the Compose UI. A user whose trial ended is
 * held on a gate until their Firestore document is set to PRO, and can sign out from there. The
 * plan screen shows the trial's days and end, the Pro plan, or for a super admin a user manager
 * that edits other users' documents. Users are written straight into the users collection under
 * uids made unique with System.nanoTime(), because the store outlives single tests. signIn or
 * signInToHome then opens the app as that user. Admin rights come from an admins document with
 * role superadmin.
 */
package com.velbelio.autoreply

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

class GateAndPlanTest : AppTest() {
    private val store = FirebaseFirestore.getInstance()

    private fun user(uid: String) = store.collection("users").document(uid)

    /**
     * A trialEndsAt one second in the past puts the user past the trial; name and email are what
     * the admin search looks for.
     */
    private fun expiredUser(uid: String, name: String = "Ana Demo", email: String = "ana.demo@example.com") =
        user(uid).set(
            mapOf(
                "plan" to "FREE",
                "trialEndsAt" to Timestamp(Date(System.currentTimeMillis() - 1_000)),
                "displayName" to name,
                "email" to email,
                "photoUrl" to "",
            )
        )

    @Test
    fun expiredTrialIsHeldAtTheGateUntilProIsGranted() {
        val uid = "expired-${System.nanoTime()}"
        expiredUser(uid)
        signIn(uid)
        waitForText("Tu prueba de 3 días terminó")
        // The upgrade button only shows a notice and makes no purchase.
        click("Actualizar a Pro")
        compose.onNodeWithText("La compra del Plan Pro se conectará en la siguiente fase.").assertExists()

        // A re-check leaves the gate shut while the document still says FREE.
        click("Ya compré, verificar de nuevo")
        compose.onNodeWithText("Tu prueba de 3 días terminó").assertExists()
        compose.onNodeWithText("Acceso a notificaciones").assertDoesNotExist()

        // The gate listens to the user's document, so a grant lets the user in.
        user(uid).set(mapOf("plan" to "PRO"), SetOptions.merge())
        waitForText("Acceso a notificaciones")
    }

    @Test
    fun signOutFromTheExpiredScreenReturnsToLogin() {
        val uid = "leaving-${System.nanoTime()}"
        expiredUser(uid)
        signIn(uid)
        waitForText("Tu prueba de 3 días terminó")
        click("Cerrar sesión")
        waitForText("Bienvenido a AutoReply")
    }

    @Test
    fun planScreenShowsTrialDaysAndEnd() {
        signInToHome()
        click("Plan y suscripción")
        waitForText("Prueba gratuita")
        compose.onNodeWithText("3 días restantes").assertExists()
        compose.onNodeWithText("La prueba termina:", substring = true).assertExists()
        compose.onNodeWithText("Administrar usuarios").assertDoesNotExist()
        click("←")
        waitForText("Acceso a notificaciones")
    }

    @Test
    fun planScreenShowsProPlan() {
        val uid = "pro-${System.nanoTime()}"
        // trialEndsAt at the epoch shows that plan PRO wins even over a trial that ended long ago.
        user(uid).set(mapOf("plan" to "PRO", "trialEndsAt" to Timestamp(Date(0)), "displayName" to "P", "email" to "p@example.com", "photoUrl" to ""))
        signInToHome(uid)
        click("Plan y suscripción")
        waitForText("Plan Pro")
        compose.onNodeWithText("Funciones ilimitadas").assertExists()
        compose.onNodeWithText("Activar Plan Pro").assertDoesNotExist()
    }

    @Test
    fun superAdminManagesOtherUsers() {
        val admin = "admin-${System.nanoTime()}"
        // This document is what makes the admin uid a super admin.
        store.collection("admins").document(admin).set(mapOf("role" to "superadmin"))
        val other = "other-${System.nanoTime()}"
        expiredUser(other, name = "Bruno Cliente", email = "bruno@example.com")
        expiredUser("third-${System.nanoTime()}", name = "Carla Tienda", email = "carla@example.com")
        signInToHome(admin)
        click("Plan y suscripción")
        waitForText("Superadministrador")
        click("Administrar usuarios")
        waitForText("usuarios", substring = true)
        // The store is shared by the tests of this run, so the list is narrowed by the search.
        compose.onNodeWithText("Buscar por nombre, correo o UID").performTextReplacement("tienda")
        compose.onNodeWithText("Carla Tienda").assertExists()
        compose.onNodeWithText("Bruno Cliente").assertDoesNotExist()
        // "BRUNO@" matches Bruno's email regardless of case, and the counter reads "1 usuarios".
        compose.onNodeWithText("Buscar por nombre, correo o UID").performTextReplacement("BRUNO@")
        compose.onNodeWithText("Carla Tienda").assertDoesNotExist()
        compose.onNodeWithText("1 usuarios").assertExists()
        // Searching by the exact uid narrows the list to that one user as well.
        compose.onNodeWithText("Buscar por nombre, correo o UID").performTextReplacement(other)
        compose.onNodeWithText("1 usuarios").assertExists()

        click("Pro permanente")
        waitForText("Acceso actualizado.")
        // "Pro permanente" writes plan PRO into the other user's document before the row shows
        // Plan Pro.
        assertEquals("PRO", user(other).get().result.getString("plan"))
        waitForText("Plan Pro")

        click("Reiniciar prueba")
        // waitForIdle lets the write finish before the document is read.
        compose.waitForIdle()
        val trial = user(other).get().result
        assertEquals("FREE", trial.getString("plan"))
        // The reset puts trialEndsAt more than two days (172,800,000 ms) ahead, as a fresh
        // three-day trial would.
        assertTrue(trial.getTimestamp("trialEndsAt")!!.toDate().time > System.currentTimeMillis() + 2 * 86_400_000L)
        waitForText("Prueba gratuita")

        click("Bloquear acceso")
        compose.waitForIdle()
        // Blocking sets trialEndsAt to the epoch, 0 ms, so the row shows the trial as finished.
        assertEquals(0L, user(other).get().result.getTimestamp("trialEndsAt")!!.toDate().time)
        waitForText("Prueba finalizada")
        // No result object's toString text may leak into the status message.
        compose.onNodeWithText("QuotaOperationResult", substring = true).assertDoesNotExist()
    }

    @Test
    fun nonAdminIsRefusedAdminActions() {
        signInToHome()
        var result: QuotaOperationResult? = null
        // The callback stores the outcome, and waitForIdle lets it run before the assertion.
        UsageQuotaManager.grantPermanentPro("someone-else") { result = it }
        compose.waitForIdle()
        // A refusal is success = false with this message.
        assertEquals(QuotaOperationResult(false, message = "Permiso de administrador requerido."), result)
    }
}
