/*
 * Covers the reply paths that need no network: keyword rules, the default message with its tags,
 * the welcome message and the numbered menu. It also covers each reason the service ignores a
 * notification. Tests post notifications and read both the replies sent and the activity log. Each
 * starts from ServiceTest's setup: a newly signed-in user, the service enabled and no delay. The
 * log lists the newest entry first, so log().first() belongs to the last post and log()[1] to the
 * one before it.
 */
package com.velbelio.autoreply

import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FixedRepliesTest : ServiceTest() {
    /**
     * Checks the newest log entry; the package is always com.whatsapp, the default of post.
     */
    private fun assertLogged(result: String, reason: String, sender: String) {
        val entry = log().first()
        assertEquals(listOf(result, reason, sender, "com.whatsapp"), listOf(entry.result, entry.reason, entry.sender, entry.packageName))
    }

    @Test
    fun keywordRuleAnswers() {
        DefaultReplySettingsStorage.save(app, DefaultReplySettings(source = "KEYWORD"))
        // The disabled horario rule is skipped, and "PRECIO" in the message still selects the rule
        // precio.
        ReplyStorage.saveRules(app, listOf(ReplyRule("horario", "9 a 18", enabled = false), ReplyRule("precio", "Desde 10 USD")))
        post("Ana López", "¿Cuál es el PRECIO?")
        assertEquals(listOf("Desde 10 USD"), sentReplies())
        assertLogged("ENVIADO", "Regla: precio", "Ana López")
        assertEquals("Desde 10 USD", log().first().reply)
    }

    @Test
    fun customDefaultFillsItsTags() {
        // Tags match regardless of case, as {NOMBRE} shows. Together {NOMBRE} and {apellido}
        // rebuild the full three-word sender name.
        DefaultReplySettingsStorage.save(app, DefaultReplySettings(message = "Hola {NOMBRE} {apellido}, el {fecha} recibimos: {mensaje}"))
        post("Ana María López", "buenas tardes")
        // The expected date is formatted as dd/MM/yyyy in the default locale, the same form the
        // {fecha} tag must produce.
        val today = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date())
        assertEquals(listOf("Hola Ana María López, el $today recibimos: buenas tardes"), sentReplies())
        assertLogged("ENVIADO", "Respuesta predeterminada", "Ana María López")
    }

    @Test
    fun welcomeComesFirstOncePerSender() {
        // The welcome goes only with a sender's first message. The second message gets the default
        // reply, and that reply is what the newest log entry records.
        AutomationSettingsStorage.save(app, AutomationSettings(delaySeconds = 0, welcomeEnabled = true, welcomeMessage = "¡Bienvenida!"))
        DefaultReplySettingsStorage.save(app, DefaultReplySettings(message = "Te respondemos pronto"))
        post("Ana", "hola")
        post("Ana", "¿siguen abiertos?")
        assertEquals(listOf("¡Bienvenida!", "Te respondemos pronto"), sentReplies())
        assertLogged("ENVIADO", "Respuesta predeterminada", "Ana")
    }

    @Test
    fun menuThenChosenOption() {
        DefaultReplySettingsStorage.save(app, DefaultReplySettings(source = "MENU"))
        MenuSettingsStorage.save(app, MenuSettings(enabled = true, showOptionsInMenu = true))
        // Ana's text only mentions the menu and gets no reply. Luis's "menu" opens it, and the
        // padded " 2 " still selects option 2.
        post("Ana", "quiero ver el menú")
        post("Luis", "menu")
        post("Luis", " 2 ")
        // With showOptionsInMenu the menu reply is the title followed by one "n. label" line per
        // option.
        assertEquals(listOf("Elige una opción:\n1. Precios\n2. Horarios\n3. Hablar con alguien", "Atendemos de lunes a sábado."), sentReplies())
        assertLogged("ENVIADO", "Opción de menú: 2", "Luis")
    }

    @Test
    fun invalidMenuOptionGetsTheFallback() {
        DefaultReplySettingsStorage.save(app, DefaultReplySettings(source = "MENU"))
        MenuSettingsStorage.save(app, MenuSettings(enabled = true, fallbackEnabled = true))
        // "Menu" with a capital still opens the menu. 9 is no option key, so the fallback text is
        // sent.
        post("Luis", "Menu")
        post("Luis", "9")
        assertEquals(listOf("Elige una opción:", "No entendí tu mensaje. Escribe MENU para ver las opciones."), sentReplies())
        assertLogged("ENVIADO", "Opción de menú incorrecta", "Luis")
    }

    @Test
    fun ownEchoedReplyIsIgnored() {
        DefaultReplySettingsStorage.save(app, DefaultReplySettings(message = "Gracias por escribir"))
        post("Ana", "hola")
        // The echo quotes the sent reply after "Tú:" and inside asterisks; it is recognised as the
        // service's own reply and logged as IGNORADO.
        post("Ana", "Tú: *Gracias por escribir*")
        assertEquals(listOf("Gracias por escribir"), sentReplies())
        assertEquals("Actualización con nuestra propia respuesta", log().first().reason)
        assertEquals("IGNORADO", log().first().result)
    }

    @Test
    fun messageSentByTheUserIsIgnored() {
        // A notification whose sender is "Tú" counts as written by the device's user.
        post("Tú", "ya voy")
        assertEquals(emptyList<String>(), sentReplies())
        assertLogged("IGNORADO", "Mensaje enviado por el propio usuario", "Tú")
    }

    @Test
    fun filteredContactIsIgnored() {
        // Names are separated by commas and matched regardless of case, so "luis pérez" is
        // filtered out and only Ana is answered.
        ContactSettingsStorage.save(app, ContactSettings(ContactMode.EXCEPT_LIST, "Jefe, Luis Pérez"))
        post("luis pérez", "hola")
        post("Ana", "hola de nuevo")
        assertEquals(1, sentReplies().size)
        // log()[1] is the older entry, the one for Luis.
        assertEquals(listOf("IGNORADO", "Filtro de contactos"), log()[1].let { listOf(it.result, it.reason) })
    }

    @Test
    fun groupIsIgnoredWhileGroupsAreOff() {
        // group sets the conversation-title extra, which makes the post a group chat.
        post("Ana", "hola a todos", group = "Familia")
        assertEquals(emptyList<String>(), sentReplies())
        assertLogged("IGNORADO", "Grupo no permitido", "Ana")
    }

    @Test
    fun duplicateWithinFifteenSecondsIsIgnored() {
        // A post without a reply action sends nothing and does not block the repeat that follows,
        // which is answered.
        post("Ana", "¿siguen abiertos?", replyAction = false)
        post("Ana", "¿siguen abiertos?")
        assertEquals(1, sentReplies().size)
        post("Ana", "Hola")
        // Within the window Luis's "  hola " counts as a duplicate of Ana's "Hola": spacing, case
        // and sender do not matter.
        post("Luis", "  hola ")
        assertEquals(2, sentReplies().size)
        assertLogged("IGNORADO", "Notificación duplicada", "Luis")
    }

    @Test
    fun nothingHappensWhileTheServiceIsOffOrTheAppIsNotEnabled() {
        // The Telegram post is dropped because its app is not enabled here, and the next post
        // comes with the service off. Neither leaves a log entry.
        post("Ana", "hola", packageName = "org.telegram.messenger")
        ReplyStorage.setServiceEnabled(app, false)
        post("Ana", "hola")
        assertEquals(emptyList<String>(), sentReplies())
        assertEquals(emptyList<ActivityEntry>(), log())
    }

    @Test
    fun endedTrialSendsNothingAndLogsWhy() {
        // A unique uid keeps this user's document apart from others in the shared store. A
        // trialEndsAt one millisecond in the past makes the trial over.
        val uid = "ended-${System.nanoTime()}"
        FirebaseFirestore.getInstance().collection("users").document(uid)
            .set(mapOf("plan" to "FREE", "trialEndsAt" to Timestamp(Date(System.currentTimeMillis() - 1))))
        // Signing in again makes the ended-trial user the current one for the service.
        signIn(uid)
        post("Ana", "hola")
        assertEquals(emptyList<String>(), sentReplies())
        assertLogged("IGNORADO", "Tu prueba de 3 días terminó. Actualiza a Pro para continuar.", "Ana")
    }
}
