package com.velbelio.autoreply

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.velbelio.autoreply.AutoReplyNotificationService.Companion.applyReplyTags
import com.velbelio.autoreply.AutoReplyNotificationService.Companion.normalizeForDuplicate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
internal fun ActivityLogSection(onBack: () -> Unit) {
    val context = LocalContext.current
    var entries by remember { mutableStateOf(ActivityLogStorage.load(context)) }
    val format = remember { SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()) }
    SectionPage(AppSection.LOG.title, onBack) {
        OutlinedButton(
            onClick = {
                ActivityLogStorage.clear(context)
                entries = emptyList()
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Borrar registro")
        }
        if (entries.isEmpty()) Hint("No hay actividad registrada.")
        entries.forEach { entry ->
            SectionCard("${entry.result} · ${ActivityLogStorage.appName(entry.packageName)}") {
                Hint(format.format(Date(entry.timestamp)))
                if (entry.sender.isNotBlank()) Text("De: ${entry.sender}")
                Text("Mensaje: ${entry.incomingMessage}")
                if (entry.reply.isNotBlank()) Text("Respuesta: ${entry.reply}")
                Text("Motivo: ${entry.reason}", color = Color.Gray, fontSize = 13.sp)
            }
        }
    }
}

@Composable
internal fun NotesSection(onBack: () -> Unit) {
    val context = LocalContext.current
    val notes = remember { NotesStorage.load(context).toMutableStateList() }
    SettingsPage(AppSection.NOTES.title, onBack, onSave = { NotesStorage.save(context, notes.toList()) }) {
        notes.forEachIndexed { index, note ->
            SectionCard("Nota ${index + 1}") {
                TextInput("Título", note.title) { notes[index] = note.copy(title = it) }
                TextInput("Contenido", note.content, singleLine = false) { notes[index] = note.copy(content = it) }
                TextButton(onClick = { notes.removeAt(index) }) { Text("Eliminar nota") }
            }
        }
        OutlinedButton(
            onClick = { notes += SavedNote(id = (notes.maxOfOrNull { it.id } ?: 0L) + 1, title = "", content = "") },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Agregar nota")
        }
    }
}

@Composable
internal fun BackupSection(onBack: () -> Unit) {
    val context = LocalContext.current
    var password by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    var backup by remember { mutableStateOf<ByteArray?>(null) }
    val createFile = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val bytes = backup ?: return@rememberLauncherForActivityResult
        if (uri == null) return@rememberLauncherForActivityResult
        status = runCatching {
            context.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
            "Copia de seguridad guardada."
        }.getOrElse { it.message ?: "No se pudo guardar la copia." }
        backup = null
    }
    val openFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        status = runCatching {
            val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            "Copia restaurada: ${AppBackupManager.restore(context, bytes, password)} datos recuperados."
        }.getOrElse { it.message ?: "No se pudo restaurar la copia." }
    }
    SectionPage(AppSection.BACKUP.title, onBack) {
        SectionCard("Copia de seguridad cifrada") {
            Hint("Guarda todos los ajustes, reglas, notas y la clave de IA en un archivo protegido con contraseña.")
            TextInput("Contraseña de la copia", password) { password = it }
            Row {
                TextButton(onClick = {
                    runCatching { AppBackupManager.create(context, password) }
                        .onSuccess {
                            backup = it
                            createFile.launch("autoreply-copia.arb")
                        }
                        .onFailure { status = it.message ?: "No se pudo crear la copia." }
                }) { Text("Crear copia") }
                TextButton(onClick = { openFile.launch(arrayOf("*/*")) }) { Text("Restaurar copia") }
            }
            if (status.isNotBlank()) Text(status, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * The reply the service's fixed rules would give to a message, in the service's order: a menu
 * option while a menu is awaited, the invalid-option fallback, the welcome (to the chat's first
 * message), the menu, a keyword rule, the custom default. Nothing is sent, logged or stored.
 */
internal fun testChatReply(context: Context, message: String, waitingForMenu: Boolean, firstMessage: Boolean): TestReplyResult {
    val defaults = DefaultReplySettingsStorage.load(context)
    val menu = MenuSettingsStorage.load(context)
    val automation = AutomationSettingsStorage.load(context)
    val waiting = menu.enabled && waitingForMenu
    val option = if (waiting) {
        MenuSettingsStorage.parseOptions(menu.optionsText)
            .firstOrNull { message.normalizeForDuplicate() == it.key.normalizeForDuplicate() }
    } else {
        null
    }
    val showMenu = defaults.source == "MENU" && menu.enabled && MenuSettingsStorage.matchesTrigger(menu, message)
    val invalidOption = waiting && option == null && !showMenu
    val rule = if (defaults.source == "KEYWORD" && ReplyStorage.areKeywordRepliesEnabled(context)) {
        ReplyStorage.loadRules(context).firstOrNull { it.enabled && it.matches(message) }
    } else {
        null
    }
    val reply = when {
        option != null -> option.reply
        invalidOption && menu.fallbackEnabled && menu.fallbackMessage.isNotBlank() -> menu.fallbackMessage
        firstMessage && automation.welcomeEnabled && automation.welcomeMessage.isNotBlank() -> automation.welcomeMessage
        showMenu -> MenuSettingsStorage.buildMenu(menu)
        rule != null -> rule.reply
        defaults.source == "CUSTOM" && defaults.message.isNotBlank() ->
            applyReplyTags(defaults.message, TEST_CHAT_SENDER, message, System.currentTimeMillis())
        else -> null
    }
    return TestReplyResult(reply, waitingForMenu = option == null && (showMenu || waitingForMenu))
}

private const val TEST_CHAT_SENDER = "Cliente Prueba"

@Composable
internal fun TestChatSection(onBack: () -> Unit) {
    val context = LocalContext.current
    val messages = remember { mutableStateListOf<TestChatMessage>() }
    var waitingForMenu by remember { mutableStateOf(false) }
    var draft by remember { mutableStateOf("") }
    SectionPage(AppSection.TEST_CHAT.title, onBack) {
        Hint("Escribe como si fueras un cliente ($TEST_CHAT_SENDER). No se envía ni se registra nada.")
        messages.forEach { message ->
            Text(
                text = (if (message.fromUser) "Cliente: " else "AutoReply: ") + message.text,
                color = if (message.fromUser) Color.Black else PlanGreen,
            )
        }
        if (waitingForMenu) Hint("Esperando una opción del menú.")
        TextInput("Mensaje de prueba", draft) { draft = it }
        Button(
            onClick = {
                val result = testChatReply(context, draft.trim(), waitingForMenu, firstMessage = messages.isEmpty())
                messages += TestChatMessage(id = messages.size.toLong(), text = draft, fromUser = true)
                messages += TestChatMessage(id = messages.size.toLong(), text = result.reply ?: "(sin respuesta)", fromUser = false)
                waitingForMenu = result.waitingForMenu
                draft = ""
            },
            enabled = draft.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = PlanAccent),
        ) {
            Text("Enviar")
        }
    }
}
