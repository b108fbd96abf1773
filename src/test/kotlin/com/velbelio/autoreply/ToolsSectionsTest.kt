/*
 * Drives the tool sections end to end: each test seeds data through the app's storage objects,
 * opens a section with openSection, acts through visible texts, then checks the screen and what
 * storage loads back. The backup test answers the system file chooser through Robolectric's record
 * of started activities.
 */
package com.velbelio.autoreply

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class ToolsSectionsTest : AppTest() {
    @Test
    fun activityLogShowsNewestFirstAndClears() {
        // The Telegram entry has the older timestamp (1 000 against 2 000), so newest-first must
        // show the WhatsApp entry above it.
        ActivityLogStorage.add(activity, ActivityEntry(1_000, "org.telegram.messenger", "Luis", "primero", "", "IGNORADO", "Filtro de contactos"))
        ActivityLogStorage.add(activity, ActivityEntry(2_000, "com.whatsapp", "Ana", "segundo", "¡Hola!", "ENVIADO", "Respuesta predeterminada"))
        openSection(AppSection.LOG)
        val screen = compose.screenText()
        // screenText lists texts in tree order, so comparing indexOf positions checks the
        // on-screen order; the whole screen text is the failure message.
        assertTrue(screen, screen.indexOf("ENVIADO · WhatsApp") < screen.indexOf("IGNORADO · Telegram"))
        assertTrue(screen, screen.indexOf("Mensaje: segundo") < screen.indexOf("Mensaje: primero"))
        // assertExists fails when no node or more than one node matches, so each of these texts
        // appears exactly once.
        compose.onNodeWithText("Respuesta: ¡Hola!").assertExists()
        compose.onNodeWithText("Motivo: Filtro de contactos").assertExists()

        click("Borrar registro")
        compose.onNodeWithText("No hay actividad registrada.").assertExists()
        assertEquals(emptyList<ActivityEntry>(), ActivityLogStorage.load(activity))
    }

    @Test
    fun notesAreAddedEditedAndDeleted() {
        openSection(AppSection.NOTES)
        click("Agregar nota")
        click("Agregar nota")
        click("Agregar nota")
        type("Título", "Proveedores")
        type("Contenido", "Llamar el lunes")
        // Fields are chosen by position among nodes with the same label, so index 1 and 2 are the
        // second and third notes' titles.
        type("Título", "Precios", index = 1)
        type("Título", "Borrar", index = 2)
        click("Guardar")
        // After the first save, index 0 is still the first note's content; the second save must
        // keep this edit and drop the third note, leaving ids 1 and 2 and an empty content for the
        // untouched note 2.
        type("Contenido", "Llamar el martes")
        click("Eliminar nota", index = 2)
        click("Guardar")
        assertEquals(
            listOf(SavedNote(1, "Proveedores", "Llamar el martes"), SavedNote(2, "Precios", "")),
            NotesStorage.load(activity)
        )
    }

    /**
     * Must follow an action that starts the chooser: it takes the activity Robolectric recorded as
     * started for a result and returns RESULT_OK with the file's Uri, as if the user had picked
     * it.
     */
    private fun answerFilePicker(file: File) {
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.waitForIdle()
    }

    @Test
    fun backupIsCreatedAndRestoredWithItsPassword() {
        DefaultReplySettingsStorage.save(activity, DefaultReplySettings(message = "Antes"))
        AiSettingsStorage.saveApiKey(activity, "sk-copia")
        openSection(AppSection.BACKUP)
        // Three characters, below the four-character minimum, so the error shows and no chooser is
        // started.
        type("Contraseña de la copia", "123")
        click("Crear copia")
        compose.onNodeWithText("La contraseña debe tener al menos 4 caracteres.").assertExists()

        val file = File(activity.cacheDir, "copia.arb")
        type("Contraseña de la copia", "clave-segura")
        click("Crear copia")
        answerFilePicker(file)
        compose.onNodeWithText("Copia de seguridad guardada.").assertExists()
        assertTrue(file.length() > 32)

        DefaultReplySettingsStorage.save(activity, DefaultReplySettings(message = "Después"))
        AiSettingsStorage.deleteApiKey(activity)
        type("Contraseña de la copia", "otra-clave")
        click("Restaurar copia")
        answerFilePicker(file)
        compose.onNodeWithText("Contraseña incorrecta o archivo dañado.").assertExists()
        assertEquals("Después", DefaultReplySettingsStorage.load(activity).message)

        type("Contraseña de la copia", "clave-segura")
        click("Restaurar copia")
        answerFilePicker(file)
        compose.onNodeWithText("Copia restaurada:", substring = true).assertExists()
        assertEquals("Antes", DefaultReplySettingsStorage.load(activity).message)
        assertEquals("sk-copia", AiSettingsStorage.getApiKey(activity))

        File(activity.cacheDir, "otro.txt").writeText("no es una copia de seguridad")
        // The field still holds the right password, so the different error here comes from the
        // file's content.
        click("Restaurar copia")
        answerFilePicker(File(activity.cacheDir, "otro.txt"))
        compose.onNodeWithText("El archivo no es una copia válida.").assertExists()
    }

    @Test
    fun testChatShowsMenuOptionAndInvalidOptionFallback() {
        DefaultReplySettingsStorage.save(activity, DefaultReplySettings(source = "MENU"))
        MenuSettingsStorage.save(activity, MenuSettings(enabled = true, fallbackEnabled = true))
        openSection(AppSection.TEST_CHAT)
        fun send(text: String) {
            type("Mensaje de prueba", text)
            click("Enviar")
        }
        send("Hola, quiero ver el MENU")
        compose.onNodeWithText("AutoReply: Elige una opción:").assertExists()
        compose.onNodeWithText("Esperando una opción del menú.").assertExists()
        send("2")
        compose.onNodeWithText("AutoReply: Atendemos de lunes a sábado.").assertExists()
        compose.onNodeWithText("Esperando una opción del menú.").assertDoesNotExist()
        // Lowercase menu still opens the menu (two menu texts are counted below), and 7 matches no
        // option, so the fallback text is sent.
        send("menu")
        send("7")
        compose.onNodeWithText("AutoReply: No entendí tu mensaje. Escribe MENU para ver las opciones.").assertExists()
        assertEquals(2, compose.onAllNodesWithText("AutoReply: Elige una opción:").fetchSemanticsNodes().size)
        assertEquals(emptyList<ActivityEntry>(), ActivityLogStorage.load(activity))
    }

    @Test
    fun testChatWelcomesItsFirstMessageOnlyAndTrimsIt() {
        AutomationSettingsStorage.save(activity, AutomationSettings(welcomeEnabled = true, welcomeMessage = "¡Bienvenido!"))
        DefaultReplySettingsStorage.save(activity, DefaultReplySettings(message = "Recibimos: {mensaje}"))
        openSection(AppSection.TEST_CHAT)
        // The same padded message is sent twice; each expected reply must match exactly one node,
        // so the welcome goes out once and {mensaje} gets the trimmed text.
        repeat(2) {
            type("Mensaje de prueba", "  ¿Abren el domingo?  ")
            click("Enviar")
        }
        compose.onNodeWithText("AutoReply: ¡Bienvenido!").assertExists()
        compose.onNodeWithText("AutoReply: Recibimos: ¿Abren el domingo?").assertExists()
    }
}
