/*
 * Drives each settings section through the Compose UI and checks what its Guardar button writes to
 * storage. The sections cover the app switches, the default reply, keyword rules, the menu, AI
 * settings with the API key, sheet and server integrations, contacts and automation. Each test
 * opens one section, edits it with click and type, saves, and compares the loaded settings with a
 * complete expected value. index picks among repeated fields, counting from zero. A field the UI
 * drops or overwrites therefore fails the test.
 */
package com.velbelio.autoreply

import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsSectionsTest : AppTest() {
    /**
     * Finds an app by its display name; first throws if no app has that name.
     */
    private fun app(name: String) = AppSelectionStorage.availableApps.first { it.name == name }

    @Test
    fun appsSectionSavesEachAppSwitch() {
        openSection(AppSection.APPS)
        // Clicks toggle the switches: WhatsApp goes off and Telegram on, while WhatsApp Business
        // keeps its switch on.
        click("WhatsApp")
        click("Telegram")
        click("Guardar")
        assertFalse(AppSelectionStorage.isEnabled(activity, app("WhatsApp")))
        assertTrue(AppSelectionStorage.isEnabled(activity, app("Telegram")))
        assertTrue(AppSelectionStorage.isEnabled(activity, app("WhatsApp Business")))
        // Telegram's one switch enables two packages.
        assertEquals(setOf("com.whatsapp.w4b", "org.telegram.messenger", "org.telegram.messenger.web"), AppSelectionStorage.enabledPackages(activity))
    }

    @Test
    fun defaultReplySectionSavesSourceAndMessageAndKeepsOtherFields() {
        // Fields this section does not show are stored first, so the save must keep them.
        DefaultReplySettingsStorage.save(activity, DefaultReplySettings(delaySeconds = 7, followUpMessage = "¿Algo más?"))
        openSection(AppSection.DEFAULT_REPLY)
        compose.onNodeWithText("Etiquetas: {nombre} {apellido} {fecha} {hora} {mensaje}").assertExists()
        click("Servidor propio")
        type("Mensaje", "Hola {nombre}, te escribo el {fecha}")
        click("Guardar")
        assertEquals(
            DefaultReplySettings(message = "Hola {nombre}, te escribo el {fecha}", source = "SERVER", delaySeconds = 7, followUpMessage = "¿Algo más?"),
            DefaultReplySettingsStorage.load(activity)
        )
    }

    @Test
    fun keywordRulesSectionEditsAddsAndDeletesRules() {
        openSection(AppSection.RULES)
        // The section starts with at least two rules. The first is edited, the second deleted, and
        // a new rule is added at index 1.
        click("Regla activa")
        type("Palabra clave", "precio")
        type("Respuesta", "Desde 10 USD")
        click("Exacta")
        click("Eliminar regla", index = 1)
        click("Agregar regla")
        type("Palabra clave", "gracias", index = 1)
        type("Respuesta", "¡A ti!", index = 1)
        click("Termina con", index = 1)
        // The new rule turns on case sensitivity and matches on the keyword ending the message.
        click("Distinguir mayúsculas", index = 1)
        click("Guardar")
        assertEquals(
            listOf(
                ReplyRule("precio", "Desde 10 USD", enabled = true, matchMode = "EXACT"),
                ReplyRule("gracias", "¡A ti!", enabled = true, matchMode = "ENDS_WITH", caseSensitive = true),
            ),
            ReplyStorage.loadRules(activity)
        )
    }

    @Test
    fun menuSectionSavesOptionsWithLineBreaks() {
        openSection(AppSection.MENU)
        // The edits land on the preset options: option 1's reply gets two lines, the third option
        // is removed, and option 9 takes its place.
        click("Menú activo")
        type("Palabras que muestran el menú", "menu, opciones")
        type("Título del menú", "Elige:")
        click("Mostrar las opciones en el menú")
        type("Respuesta de la opción", "Camisa: 10\nPantalón: 20")
        click("Eliminar opción", index = 2)
        click("Agregar opción")
        type("Clave", "9", index = 2)
        type("Etiqueta", "Ubicación", index = 2)
        // The Kotlin literal holds a single backslash, which the save must keep, just as it keeps
        // line breaks.
        type("Respuesta de la opción", "Calle 1 \\ local 2", index = 2)
        click("Responder a opciones incorrectas")
        type("Mensaje para opción incorrecta", "Opción no válida")
        click("Guardar")

        val saved = MenuSettingsStorage.load(activity)
        // optionsText is taken from the saved value itself; its encoding is checked through
        // parseOptions below.
        assertEquals(
            MenuSettings(true, "menu, opciones", "Elige:", true, saved.optionsText, true, "Opción no válida"),
            saved
        )
        assertEquals(
            listOf(
                MenuOption("1", "Precios", "Camisa: 10\nPantalón: 20"),
                MenuOption("2", "Horarios", "Atendemos de lunes a sábado."),
                MenuOption("9", "Ubicación", "Calle 1 \\ local 2"),
            ),
            MenuSettingsStorage.parseOptions(saved.optionsText)
        )
    }

    @Test
    fun aiSectionSavesSettingsAndKeepsTheKeyEncrypted() {
        openSection(AppSection.AI)
        compose.onNodeWithText("Sin clave guardada").assertExists()
        // Spaces around the key are trimmed before it is stored.
        type("Nueva clave de API", " sk-prueba-123 ")
        click("Guardar clave")
        compose.onNodeWithText("Clave guardada").assertExists()
        // Once saved, the key never appears in the UI.
        compose.onNodeWithText("sk-prueba-123", substring = true).assertDoesNotExist()
        assertEquals("sk-prueba-123", AiSettingsStorage.getApiKey(activity))
        // No value in the ai_settings preferences contains the key as plain text.
        assertFalse(activity.getSharedPreferences("ai_settings", 0).all.values.any { "sk-prueba" in it.toString() })

        click("IA activa")
        click("Asistente del menú")
        type("Información del negocio", "Vendemos ropa")
        type("Modelo", "deepseek-reasoner")
        type("Máximo de tokens", "800")
        // A decimal comma is accepted and read as 0.3.
        type("Temperatura", "0,3")
        type("Instrucciones del sistema", "Sé breve")
        type("Personalidad", "Cercana")
        type("Comportamiento", "No prometer descuentos")
        click("Guardar")
        assertEquals(
            AiSettings(
                enabled = true, businessInstructions = "Vendemos ropa", menuAssistantEnabled = true, model = "deepseek-reasoner",
                maxTokens = 800, temperature = 0.3f, systemPrompt = "Sé breve", personality = "Cercana", behavior = "No prometer descuentos"
            ),
            AiSettingsStorage.load(activity)
        )

        click("Eliminar clave")
        compose.onNodeWithText("Sin clave guardada").assertExists()
        assertNull(AiSettingsStorage.getApiKey(activity))
    }

    @Test
    fun integrationsSectionSavesSheetsAndServer() {
        openSection(AppSection.INTEGRATIONS)
        click("Agregar hoja")
        // Two sheets are added and the second is switched off; a third is added and then deleted.
        click("Agregar hoja")
        type("Nombre de la hoja", "Precios")
        type("Enlace CSV (https://)", "https://example.com/precios.csv")
        type("Nombre de la hoja", "Horarios", index = 1)
        type("Enlace CSV (https://)", "https://example.com/horarios.csv", index = 1)
        click("Hoja activa", index = 1)
        click("Agregar hoja")
        click("Eliminar hoja", index = 2)
        click("Servidor activo")
        type("URL del servidor (https://)", "https://example.com/reply")
        type("Token", "tok")
        type("Nombre del encabezado", "X-Api-Key")
        type("Valor del encabezado", "secreto")
        click("Guardar")

        assertEquals(
            listOf("Precios" to true, "Horarios" to false),
            SpreadsheetStorage.load(activity).map { it.name to it.enabled }
        )
        assertEquals(
            listOf("https://example.com/precios.csv", "https://example.com/horarios.csv"),
            SpreadsheetStorage.load(activity).map { it.csvUrl }
        )
        // The server fields hold exactly what was typed, including the custom header's name and
        // value.
        assertEquals(
            IntegrationSettings(false, "", true, "https://example.com/reply", "tok", "X-Api-Key", "secreto"),
            IntegrationSettingsStorage.load(activity)
        )
    }

    @Test
    fun testServerButtonShowsTheErrorOfAFailingServer() {
        openSection(AppSection.INTEGRATIONS)
        // Nothing normally listens on port 1 of localhost, so the test connection fails and its
        // error is shown.
        type("URL del servidor (https://)", "https://localhost:1/reply")
        click("Probar servidor")
        waitForText("Error:", substring = true)
    }

    @Test
    fun contactsSectionSavesModeNamesAndGroups() {
        openSection(AppSection.CONTACTS)
        click("A todos excepto los de la lista")
        // The list holds one name per line.
        type("Nombres de la lista", "Luis Pérez\nMarta")
        click("Responder en grupos")
        click("Guardar")
        assertEquals(ContactSettings(ContactMode.EXCEPT_LIST, "Luis Pérez\nMarta", true), ContactSettingsStorage.load(activity))
    }

    @Test
    fun automationSectionSavesDelayWelcomeAndCooldown() {
        openSection(AppSection.AUTOMATION)
        type("Espera antes de responder (segundos)", "0")
        click("Mensaje de bienvenida")
        type("Texto de bienvenida", "¡Bienvenido!")
        type("Horas antes de saludar de nuevo", "6")
        click("Guardar")
        assertEquals(AutomationSettings(0, true, "¡Bienvenido!", 6), AutomationSettingsStorage.load(activity))
        // A non-numeric delay does not change the stored settings.
        type("Espera antes de responder (segundos)", "siete")
        click("Guardar")
        assertEquals(AutomationSettings(0, true, "¡Bienvenido!", 6), AutomationSettingsStorage.load(activity))
    }
}
