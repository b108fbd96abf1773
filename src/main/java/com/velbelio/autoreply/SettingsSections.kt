package com.velbelio.autoreply

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A settings page: its fields, then one "Guardar" button that saves them all. */
@Composable
internal fun SettingsPage(
    title: String,
    onBack: () -> Unit,
    onSave: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    var saved by remember { mutableStateOf(false) }
    SectionPage(title, onBack) {
        content()
        Button(
            onClick = {
                onSave()
                saved = true
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = PlanGreen),
        ) {
            Text("Guardar")
        }
        if (saved) Text("Cambios guardados.", color = PlanGreen)
    }
}

@Composable
internal fun TextInput(label: String, value: String, singleLine: Boolean = true, number: Boolean = false, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = singleLine,
        keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** One radio row per option: (stored value, label). */
@Composable
internal fun ChoiceGroup(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Column {
        options.forEach { (value, label) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(selected = value == selected, role = Role.RadioButton, onClick = { onSelect(value) }),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = value == selected, onClick = null)
                Text(label, modifier = Modifier.padding(start = 8.dp))
            }
        }
    }
}

@Composable
internal fun Hint(text: String) = Text(text, color = Color.Gray, fontSize = 12.sp)

@Composable
internal fun AppsSection(onBack: () -> Unit) {
    val context = LocalContext.current
    val enabled = remember {
        AppSelectionStorage.availableApps.map { AppSelectionStorage.isEnabled(context, it) }.toMutableStateList()
    }
    SettingsPage(AppSection.APPS.title, onBack, onSave = {
        AppSelectionStorage.availableApps.forEachIndexed { index, app ->
            AppSelectionStorage.setEnabled(context, app, enabled[index])
        }
    }) {
        SectionCard("Responder en") {
            AppSelectionStorage.availableApps.forEachIndexed { index, app ->
                SwitchRow(app.name, enabled[index]) { enabled[index] = it }
            }
        }
    }
}

internal val replySources = listOf(
    "CUSTOM" to "Mensaje personalizado",
    "KEYWORD" to "Reglas por palabra clave",
    "MENU" to "Menú de opciones",
    "AI" to "Inteligencia artificial (DeepSeek)",
    "SHEET" to "Google Sheets",
    "SERVER" to "Servidor propio",
)

@Composable
internal fun DefaultReplySection(onBack: () -> Unit) {
    val context = LocalContext.current
    var settings by remember { mutableStateOf(DefaultReplySettingsStorage.load(context)) }
    SettingsPage(AppSection.DEFAULT_REPLY.title, onBack, onSave = { DefaultReplySettingsStorage.save(context, settings) }) {
        SectionCard("Origen de la respuesta") {
            ChoiceGroup(replySources, settings.source) { settings = settings.copy(source = it) }
        }
        SectionCard("Mensaje predeterminado") {
            TextInput("Mensaje", settings.message, singleLine = false) { settings = settings.copy(message = it) }
            Hint("Etiquetas: {nombre} {apellido} {fecha} {hora} {mensaje}")
        }
    }
}

private val matchModes = listOf(
    "CONTAINS" to "Contiene",
    "EXACT" to "Exacta",
    "STARTS_WITH" to "Empieza con",
    "ENDS_WITH" to "Termina con",
)

@Composable
internal fun KeywordRulesSection(onBack: () -> Unit) {
    val context = LocalContext.current
    val rules = remember { ReplyStorage.loadRules(context).toMutableStateList() }
    SettingsPage(AppSection.RULES.title, onBack, onSave = { ReplyStorage.saveRules(context, rules.toList()) }) {
        rules.forEachIndexed { index, rule ->
            SectionCard("Regla ${index + 1}") {
                SwitchRow("Regla activa", rule.enabled) { rules[index] = rule.copy(enabled = it) }
                TextInput("Palabra clave", rule.keyword) { rules[index] = rule.copy(keyword = it) }
                TextInput("Respuesta", rule.reply, singleLine = false) { rules[index] = rule.copy(reply = it) }
                ChoiceGroup(matchModes, rule.matchMode) { rules[index] = rule.copy(matchMode = it) }
                SwitchRow("Distinguir mayúsculas", rule.caseSensitive) { rules[index] = rule.copy(caseSensitive = it) }
                TextButton(onClick = { rules.removeAt(index) }) { Text("Eliminar regla") }
            }
        }
        OutlinedButton(onClick = { rules += ReplyRule("", "") }, modifier = Modifier.fillMaxWidth()) {
            Text("Agregar regla")
        }
    }
}

@Composable
internal fun MenuSection(onBack: () -> Unit) {
    val context = LocalContext.current
    var settings by remember { mutableStateOf(MenuSettingsStorage.load(context)) }
    val options = remember { MenuSettingsStorage.parseOptions(settings.optionsText).toMutableStateList() }
    SettingsPage(AppSection.MENU.title, onBack, onSave = {
        val optionsText = options.joinToString("\n") { "${it.key} | ${it.label} | ${MenuSettingsStorage.encodeReply(it.reply)}" }
        MenuSettingsStorage.save(context, settings.copy(optionsText = optionsText))
    }) {
        SectionCard("Menú") {
            SwitchRow("Menú activo", settings.enabled) { settings = settings.copy(enabled = it) }
            TextInput("Palabras que muestran el menú", settings.trigger) { settings = settings.copy(trigger = it) }
            Hint("Separadas por comas, por ejemplo: menu, opciones")
            TextInput("Título del menú", settings.title, singleLine = false) { settings = settings.copy(title = it) }
            SwitchRow("Mostrar las opciones en el menú", settings.showOptionsInMenu) {
                settings = settings.copy(showOptionsInMenu = it)
            }
        }
        options.forEachIndexed { index, option ->
            SectionCard("Opción ${index + 1}") {
                TextInput("Clave", option.key) { options[index] = option.copy(key = it) }
                TextInput("Etiqueta", option.label) { options[index] = option.copy(label = it) }
                TextInput("Respuesta de la opción", option.reply, singleLine = false) { options[index] = option.copy(reply = it) }
                TextButton(onClick = { options.removeAt(index) }) { Text("Eliminar opción") }
            }
        }
        OutlinedButton(onClick = { options += MenuOption("", "", "") }, modifier = Modifier.fillMaxWidth()) {
            Text("Agregar opción")
        }
        SectionCard("Opción incorrecta") {
            SwitchRow("Responder a opciones incorrectas", settings.fallbackEnabled) { settings = settings.copy(fallbackEnabled = it) }
            TextInput("Mensaje para opción incorrecta", settings.fallbackMessage, singleLine = false) {
                settings = settings.copy(fallbackMessage = it)
            }
        }
    }
}

@Composable
internal fun AiSection(onBack: () -> Unit) {
    val context = LocalContext.current
    var settings by remember { mutableStateOf(AiSettingsStorage.load(context)) }
    var maxTokens by remember { mutableStateOf(settings.maxTokens.toString()) }
    var temperature by remember { mutableStateOf(settings.temperature.toString()) }
    var apiKey by remember { mutableStateOf("") }
    var hasKey by remember { mutableStateOf(AiSettingsStorage.hasApiKey(context)) }
    SettingsPage(AppSection.AI.title, onBack, onSave = {
        settings = settings.copy(
            maxTokens = maxTokens.trim().toIntOrNull() ?: settings.maxTokens,
            temperature = temperature.trim().replace(',', '.').toFloatOrNull() ?: settings.temperature,
        )
        AiSettingsStorage.save(context, settings)
    }) {
        SectionCard("Clave de DeepSeek") {
            Text(if (hasKey) "Clave guardada" else "Sin clave guardada", color = if (hasKey) PlanGreen else Color.Gray)
            TextInput("Nueva clave de API", apiKey) { apiKey = it }
            Row {
                TextButton(enabled = apiKey.isNotBlank(), onClick = {
                    AiSettingsStorage.saveApiKey(context, apiKey)
                    apiKey = ""
                    hasKey = true
                }) { Text("Guardar clave") }
                TextButton(enabled = hasKey, onClick = {
                    AiSettingsStorage.deleteApiKey(context)
                    hasKey = false
                }) { Text("Eliminar clave") }
            }
        }
        SectionCard("Asistente") {
            SwitchRow("IA activa", settings.enabled) { settings = settings.copy(enabled = it) }
            SwitchRow("Asistente del menú", settings.menuAssistantEnabled) { settings = settings.copy(menuAssistantEnabled = it) }
            TextInput("Información del negocio", settings.businessInstructions, singleLine = false) {
                settings = settings.copy(businessInstructions = it)
            }
            TextInput("Modelo", settings.model) { settings = settings.copy(model = it) }
            TextInput("Máximo de tokens", maxTokens, number = true) { maxTokens = it }
            TextInput("Temperatura", temperature, number = true) { temperature = it }
            TextInput("Instrucciones del sistema", settings.systemPrompt, singleLine = false) { settings = settings.copy(systemPrompt = it) }
            TextInput("Personalidad", settings.personality) { settings = settings.copy(personality = it) }
            TextInput("Comportamiento", settings.behavior, singleLine = false) { settings = settings.copy(behavior = it) }
        }
    }
}

@Composable
internal fun IntegrationsSection(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val sheets = remember { SpreadsheetStorage.load(context).toMutableStateList() }
    var settings by remember { mutableStateOf(IntegrationSettingsStorage.load(context)) }
    var testResult by remember { mutableStateOf("") }
    SettingsPage(AppSection.INTEGRATIONS.title, onBack, onSave = {
        SpreadsheetStorage.save(context, sheets.toList())
        IntegrationSettingsStorage.save(context, settings)
    }) {
        sheets.forEachIndexed { index, sheet ->
            SectionCard("Hoja de Google Sheets ${index + 1}") {
                SwitchRow("Hoja activa", sheet.enabled) { sheets[index] = sheet.copy(enabled = it) }
                TextInput("Nombre de la hoja", sheet.name) { sheets[index] = sheet.copy(name = it) }
                TextInput("Enlace CSV (https://)", sheet.csvUrl) { sheets[index] = sheet.copy(csvUrl = it) }
                TextButton(onClick = { sheets.removeAt(index) }) { Text("Eliminar hoja") }
            }
        }
        OutlinedButton(
            onClick = { sheets += SpreadsheetSource(id = System.nanoTime(), name = "", csvUrl = "") },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Agregar hoja")
        }
        Hint("Primera columna: palabra clave; segunda columna: respuesta.")
        SectionCard("Servidor propio") {
            SwitchRow("Servidor activo", settings.serverEnabled) { settings = settings.copy(serverEnabled = it) }
            TextInput("URL del servidor (https://)", settings.serverUrl) { settings = settings.copy(serverUrl = it) }
            TextInput("Token", settings.serverToken) { settings = settings.copy(serverToken = it) }
            TextInput("Nombre del encabezado", settings.serverHeaderName) { settings = settings.copy(serverHeaderName = it) }
            TextInput("Valor del encabezado", settings.serverHeaderValue) { settings = settings.copy(serverHeaderValue = it) }
            OutlinedButton(onClick = {
                testResult = "Probando el servidor…"
                scope.launch {
                    val result = withContext(Dispatchers.IO) {
                        IntegrationClient.testServer(settings.serverUrl, settings.serverHeaderName, settings.serverHeaderValue)
                    }
                    testResult = result.fold({ "Respuesta: ${it.text}" }, { "Error: ${it.message}" })
                }
            }) { Text("Probar servidor") }
            if (testResult.isNotBlank()) Text(testResult, fontSize = 13.sp)
        }
    }
}

private val contactModes = listOf(
    ContactMode.EVERYONE.name to "Responder a todos",
    ContactMode.ONLY_LIST.name to "Solo a los contactos de la lista",
    ContactMode.EXCEPT_LIST.name to "A todos excepto los de la lista",
)

@Composable
internal fun ContactsSection(onBack: () -> Unit) {
    val context = LocalContext.current
    var settings by remember { mutableStateOf(ContactSettingsStorage.load(context)) }
    SettingsPage(AppSection.CONTACTS.title, onBack, onSave = { ContactSettingsStorage.save(context, settings) }) {
        SectionCard("Contactos") {
            ChoiceGroup(contactModes, settings.mode.name) { settings = settings.copy(mode = ContactMode.valueOf(it)) }
            TextInput("Nombres de la lista", settings.names, singleLine = false) { settings = settings.copy(names = it) }
            Hint("Un nombre por línea o separados por comas.")
            SwitchRow("Responder en grupos", settings.groupsEnabled) { settings = settings.copy(groupsEnabled = it) }
        }
    }
}

@Composable
internal fun AutomationSection(onBack: () -> Unit) {
    val context = LocalContext.current
    var settings by remember { mutableStateOf(AutomationSettingsStorage.load(context)) }
    var delay by remember { mutableStateOf(settings.delaySeconds.toString()) }
    var cooldown by remember { mutableStateOf(settings.welcomeCooldownHours.toString()) }
    SettingsPage(AppSection.AUTOMATION.title, onBack, onSave = {
        settings = settings.copy(
            delaySeconds = delay.trim().toIntOrNull() ?: settings.delaySeconds,
            welcomeCooldownHours = cooldown.trim().toIntOrNull() ?: settings.welcomeCooldownHours,
        )
        AutomationSettingsStorage.save(context, settings)
    }) {
        SectionCard("Automatización") {
            TextInput("Espera antes de responder (segundos)", delay, number = true) { delay = it }
            SwitchRow("Mensaje de bienvenida", settings.welcomeEnabled) { settings = settings.copy(welcomeEnabled = it) }
            TextInput("Texto de bienvenida", settings.welcomeMessage, singleLine = false) { settings = settings.copy(welcomeMessage = it) }
            TextInput("Horas antes de saludar de nuevo", cooldown, number = true) { cooldown = it }
        }
    }
}
