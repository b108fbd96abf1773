/*
 * Decides whether and how to auto-answer each notification posted by a selected messaging app,
 * then sends the answer through the notification's own inline-reply action. A posted notification
 * first passes a chain of filters: service switch, package list, group summaries, blank text,
 * echoes of our own reply, self-sent messages and contact rules. Skips after the blank-text check
 * are logged to ActivityLogStorage as "IGNORADO". A reply is then chosen by a fixed priority, or
 * handed to requestDynamicReply, which resolves sheet, server or AI answers on one background
 * thread. Both paths reserve a package-plus-text fingerprint, consume quota and release or refund
 * on failure. Sending always waits the configured delay, clamped to 0–60 s.
 */
package com.velbelio.autoreply

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Holds no per-instance fields: state between notifications lives only in the storage objects and
 * in the companion's shared executor.
 */
class AutoReplyNotificationService : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // The cheapest checks run first, and these early returns leave no log entry, so disabled
        // or unselected apps never appear in the activity log.
        if (!ReplyStorage.isServiceEnabled(this)) {
            return
        }

        val supportedApps = AppSelectionStorage.enabledPackages(this)
        // Only packages returned by enabledPackages are handled; every other app's notifications
        // are ignored silently.
        if (sbn.packageName !in supportedApps) {
            return
        }

        val sourcePackage = sbn.packageName
        val notification = sbn.notification

        // Skip group summary notifications.
        if (notification.flags and Notification.FLAG_GROUP_SUMMARY != 0) {
            return
        }

        // A missing EXTRA_TEXT becomes an empty string through orEmpty, so the blank check below
        // also covers notifications without a message body.
        val incomingMessage = notification.extras
            .getCharSequence(Notification.EXTRA_TEXT)
            ?.toString()
            ?.trim()
            .orEmpty()

        // Blank messages stop here without a log entry.
        if (incomingMessage.isBlank()) {
            return
        }

        // A single timestamp is reused for every window check and log entry in this pass, so all
        // comparisons refer to the same instant.
        val now = System.currentTimeMillis()

        // If the text equals a reply this service marked as sent within the last 30 s, the
        // notification is treated as the app echoing our own answer and is skipped, so the service
        // does not answer itself.
        if (
            ReplyStorage.isRecentlySentReply(
                context = this,
                notificationText = incomingMessage,
                now = now,
                windowMs = OWN_REPLY_WINDOW_MS
            )
        ) {
            ActivityLogStorage.add(
                context = this,
                entry = ActivityEntry(
                    timestamp = now,
                    packageName = sourcePackage,
                    sender = "",
                    incomingMessage = incomingMessage,
                    reply = "",
                    result = "IGNORADO",
                    reason = "Actualización con nuestra propia respuesta"
                )
            )

            return
        }

        // Loaded here but only read later, for the welcome decision and the send delay.
        val automationSettings = AutomationSettingsStorage.load(this)

        // The sender comes from EXTRA_TITLE, trimmed; it is empty when the extra is absent, and
        // that empty value is still used as the key for welcome and menu state.
        val sender = notification.extras
            .getCharSequence(Notification.EXTRA_TITLE)
            ?.toString()
            ?.trim()
            .orEmpty()

        // Exact, case-insensitive equality against these fixed labels only, so a title such as
        // "You: hi" is not treated as self-sent.
        if (
            sender.equals("Tú", ignoreCase = true) ||
            sender.equals("Tu", ignoreCase = true) ||
            sender.equals("You", ignoreCase = true) ||
            sender.equals("Yo", ignoreCase = true)
        ) {
            ActivityLogStorage.add(
                context = this,
                entry = ActivityEntry(
                    timestamp = now,
                    packageName = sourcePackage,
                    sender = sender,
                    incomingMessage = incomingMessage,
                    reply = "",
                    result = "IGNORADO",
                    reason = "Mensaje enviado por el propio usuario"
                )
            )

            return
        }

        // A conversation counts as a group when EXTRA_CONVERSATION_TITLE is non-blank; the same
        // extra, trimmed, becomes groupName, which only the dynamic path uses.
        val isGroupConversation =
            !notification.extras
                .getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)
                .isNullOrBlank()
        val groupName = notification.extras
            .getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)
            ?.toString()
            ?.trim()
            .orEmpty()
        val contactSettings = ContactSettingsStorage.load(this)

        // The log reason depends on the group flag alone, so a blocked group and a blocked contact
        // are told apart only by that flag.
        if (!ContactSettingsStorage.shouldReply(contactSettings, sender, isGroupConversation)) {
            ActivityLogStorage.add(
                context = this,
                entry = ActivityEntry(
                    timestamp = now,
                    packageName = sourcePackage,
                    sender = sender,
                    incomingMessage = incomingMessage,
                    reply = "",
                    result = "IGNORADO",
                    reason = if (isGroupConversation) "Grupo no permitido" else "Filtro de contactos"
                )
            )
            return
        }

        // A welcome needs the feature on, a non-blank text and no welcome to this package and
        // sender within cooldownHours. It is recorded only after a successful send, so a failed
        // send lets the next message try again.
        val shouldSendWelcome =
            automationSettings.welcomeEnabled &&
                automationSettings.welcomeMessage.isNotBlank() &&
                !AutomationSettingsStorage.wasWelcomedRecently(
                    context = this,
                    packageName = sourcePackage,
                    sender = sender,
                    now = now,
                    cooldownHours = automationSettings.welcomeCooldownHours
                )

        val defaultSettings = DefaultReplySettingsStorage.load(this)
        val menuSettings = MenuSettingsStorage.load(this)
        // Options are parsed from free text on every notification; later steps use this list both
        // to match replies and to build AI instructions.
        val menuOptions = MenuSettingsStorage.parseOptions(menuSettings.optionsText)
        // The waiting state is set only after a menu is sent and cleared after a valid option, so
        // option matching happens only between those two events.
        val isWaitingMenuOption =
            menuSettings.enabled &&
                MenuSettingsStorage.isWaiting(
                    context = this,
                    packageName = sourcePackage,
                    sender = sender,
                    now = now
                )

        // Both sides are normalized before comparing, e.g. " 1 " matches key "1" and "Opción  A"
        // matches "opción a"; with duplicate keys, the first option in the list wins.
        val menuOption =
            if (isWaitingMenuOption) {
                menuOptions.firstOrNull { incomingMessage.normalizeForDuplicate() == it.key.normalizeForDuplicate() }
            } else {
                null
            }

        // The menu is sent only when the default source is "MENU" and the message matches a
        // configured trigger.
        val shouldSendMenu =
            defaultSettings.source == "MENU" &&
                menuSettings.enabled &&
                MenuSettingsStorage.matchesTrigger(menuSettings, incomingMessage)

        // A trigger word while waiting is not an invalid option: the menu is simply sent again
        // instead of the fallback.
        val isInvalidMenuOption = isWaitingMenuOption && menuOption == null && !shouldSendMenu

        // Keyword rules apply only under source "KEYWORD" with the global switch on; the first
        // enabled matching rule in stored order is used.
        val matchingRule =
            if (
                defaultSettings.source == "KEYWORD" &&
                ReplyStorage.areKeywordRepliesEnabled(this)
            ) {
                ReplyStorage.loadRules(this).firstOrNull { rule ->
                    rule.enabled && rule.matches(incomingMessage)
                }
            } else {
                null
            }

        val aiSettings = AiSettingsStorage.load(this)

        // The menu assistant is considered only for an invalid option under source "MENU", with
        // both the AI switch and the assistant switch on.
        val useMenuAi =
            defaultSettings.source == "MENU" &&
                isInvalidMenuOption &&
                aiSettings.enabled &&
                aiSettings.menuAssistantEnabled

        // The key is read only for source "AI" or the menu assistant, and only while AI is
        // enabled; null here keeps the AI step out of the dynamic path.
        val aiApiKey =
            if (
                (defaultSettings.source == "AI" || useMenuAi) &&
                aiSettings.enabled
            ) {
                AiSettingsStorage.getApiKey(this)
            } else {
                null
            }

        // Without a non-blank key, the menu assistant is dropped and the invalid option falls back
        // to the static fallback message below.
        val canUseMenuAi = useMenuAi && !aiApiKey.isNullOrBlank()

        // The fallback text is used only when the assistant cannot take over, the fallback is
        // enabled and its text is non-blank.
        val shouldSendInvalidMenuOption =
            isInvalidMenuOption &&
                !canUseMenuAi &&
                menuSettings.fallbackEnabled &&
                menuSettings.fallbackMessage.isNotBlank()

        // For the menu assistant, the business instructions are rebuilt to describe the menu. Any
        // existing instructions come first, followed by a blank line, the fixed prompt, the menu
        // title and one line per option. For example, key "1", label "Horarios" and reply "9-18"
        // become "1 - Horarios: 9-18"; a blank label drops the " - label" part.
        val dynamicAiSettings =
            if (canUseMenuAi) {
                val assistantInstructions = buildString {
                    if (aiSettings.businessInstructions.isNotBlank()) {
                        append(aiSettings.businessInstructions.trim())
                        append("\n\n")
                    }

                    append("Actúas como asistente del siguiente menú. Recomienda únicamente opciones existentes. ")
                    append("No inventes opciones. Cuando sea posible, indica claramente el número o palabra que debe elegir el usuario.\n")
                    append("Mensaje del menú:\n")
                    append(menuSettings.title.trim())
                    append("\nOpciones disponibles:\n")

                    menuOptions.forEach { option ->
                        append(option.key)

                        if (option.label.isNotBlank()) {
                            append(" - ")
                            append(option.label)
                        }

                        append(": ")
                        append(option.reply)
                        append("\n")
                    }
                }

                // Only businessInstructions changes; model, tokens, temperature and prompts stay
                // as saved.
                aiSettings.copy(businessInstructions = assistantInstructions)
            } else {
                aiSettings
            }

        val savedIntegrationSettings = IntegrationSettingsStorage.load(this)

        // Saved integration switches are forced off unless the default source selects them, so a
        // stored sheet or server setup answers only under its own source.
        val integrationSettings = savedIntegrationSettings.copy(
            sheetsEnabled =
                defaultSettings.source == "SHEET" &&
                    savedIntegrationSettings.sheetsEnabled,
            serverEnabled =
                defaultSettings.source == "SERVER" &&
                    savedIntegrationSettings.serverEnabled
        )

        // Spreadsheet sources are loaded only for source "SHEET"; otherwise the list is empty and
        // cannot count as configured.
        val sheetSources =
            if (defaultSettings.source == "SHEET") {
                SpreadsheetStorage.load(this)
            } else {
                emptyList()
            }

        val integrationConfigured =
            sheetSources.any { it.enabled && it.csvUrl.startsWith("https://") } ||
                (
                integrationSettings.sheetsEnabled &&
                    integrationSettings.sheetsCsvUrl.startsWith("https://")
            ) ||
            (
                integrationSettings.serverEnabled &&
                    integrationSettings.serverUrl.startsWith("https://")
            )

        // The dynamic path is taken only when no static reply candidate exists. A menu-assistant
        // case qualifies here because canUseMenuAi turns off the fallback and an invalid option
        // already excludes a menu resend.
        val shouldUseDynamicSource =
            menuOption == null &&
                !shouldSendInvalidMenuOption &&
                !shouldSendWelcome &&
                !shouldSendMenu &&
                matchingRule == null

        // Either a configured integration or a usable key is enough to enter the dynamic path.
        if (
            shouldUseDynamicSource &&
            (integrationConfigured || !aiApiKey.isNullOrBlank())
        ) {
            val fallbackMessage =
                if (
                    defaultSettings.source == "CUSTOM" &&
                    defaultSettings.message.isNotBlank()
                ) {
                    defaultSettings.message
                } else {
                    null
                }

            // The adjusted AI settings are passed here, so the menu-assistant instructions replace
            // the saved ones for this request only.
            requestDynamicReply(
                sourceNotification = sbn,
                notification = notification,
                sender = sender,
                incomingMessage = incomingMessage,
                groupName = groupName,
                integrationSettings = integrationSettings,
                sheetSources = sheetSources,
                aiApiKey = aiApiKey,
                aiSettings = dynamicAiSettings,
                fallbackMessage = fallbackMessage,
                delaySeconds = automationSettings.delaySeconds,
                now = now
            )

            // The dynamic path does its own reservation, sending and logging, so nothing below
            // runs for it.
            return
        }

        // Both values are assigned exactly once in each branch of the when below, or the method
        // returns.
        val replyText: String
        val replyReason: String

        // Branch order is the reply priority. For example, a waiting sender who types a valid
        // option while a welcome is also due gets the option reply; the welcome is not recorded,
        // so it can still go out on a later message.
        when {
            menuOption != null -> {
                replyText = menuOption.reply
                replyReason = "Opción de menú: ${menuOption.key}"
            }

            shouldSendInvalidMenuOption -> {
                replyText = menuSettings.fallbackMessage
                replyReason = "Opción de menú incorrecta"
            }

            shouldSendWelcome -> {
                replyText = automationSettings.welcomeMessage
                replyReason = "Saludo inicial"
            }

            shouldSendMenu -> {
                replyText = MenuSettingsStorage.buildMenu(menuSettings)
                replyReason = "Menú de opciones"
            }

            matchingRule != null -> {
                replyText = matchingRule.reply
                replyReason = "Regla: ${matchingRule.keyword}"
            }

            // Only the custom default message has its tags expanded; every other branch sends its
            // text verbatim.
            defaultSettings.source == "CUSTOM" &&
                defaultSettings.message.isNotBlank() -> {
                replyText = applyReplyTags(
                    template = defaultSettings.message,
                    sender = sender,
                    incomingMessage = incomingMessage,
                    now = now
                )
                replyReason = "Respuesta predeterminada"
            }

            else -> return
        }
        // The fingerprint is the package and the normalized text joined by "|". Sender is not part
        // of it, so the same text from two contacts of one app within 15 s counts as a duplicate.
        val notificationKey = listOf(
            sourcePackage,
            incomingMessage.normalizeForDuplicate()
        ).joinToString("|")

        // The reservation is made before looking for the reply action, so every exit after this
        // point must release it or the text stays blocked for the window.
        val wasReserved = ReplyStorage.tryReserveNotification(
            context = this,
            fingerprint = notificationKey,
            now = now,
            windowMs = DUPLICATE_WINDOW_MS
        )

        if (!wasReserved) {
            ActivityLogStorage.add(
                context = this,
                entry = ActivityEntry(
                    timestamp = now,
                    packageName = sourcePackage,
                    sender = sender,
                    incomingMessage = incomingMessage,
                    reply = "",
                    result = "IGNORADO",
                    reason = "Notificación duplicada"
                )
            )
            return
        }

        // The first action carrying at least one remote input is used; without one, the
        // reservation is released and the method returns with no log entry.
        val remoteInputAction = notification.actions?.firstOrNull { action ->
            action.remoteInputs?.isNotEmpty() == true
        } ?: run {
            ReplyStorage.releaseNotification(this, notificationKey)
            return
        }

        // The whole send runs inside the quota callback, so nothing is marked or sent until
        // consumeResponse reports success.
        val sendReplyAction = {
            UsageQuotaManager.consumeResponse { quotaResult ->
                if (!quotaResult.success) {
                    // When quota is refused the reservation is released, so the same message can
                    // be answered once quota is available again.
                    ReplyStorage.releaseNotification(this, notificationKey)

                    ActivityLogStorage.add(
                        context = this,
                        entry = ActivityEntry(
                            timestamp = System.currentTimeMillis(),
                            packageName = sourcePackage,
                            sender = sender,
                            incomingMessage = incomingMessage,
                            reply = "",
                            result = "IGNORADO",
                            reason = quotaResult.message.ifBlank { "Límite gratuito agotado" }
                        )
                    )

                    return@consumeResponse
                }

                val sentAt = System.currentTimeMillis()

                // The reply is marked before sending, so an echo notification showing this text is
                // caught by the own-reply check; the mark stays even if the send then fails.
                ReplyStorage.markSentReply(
                    context = this,
                    reply = replyText,
                    now = sentAt
                )

                // A successful return here only means the PendingIntent fired; the target app's
                // handling of it is not observed.
                val sent = sendReply(
                    remoteInputAction = remoteInputAction,
                    reply = replyText
                )

                if (sent) {
                    ActivityLogStorage.add(
                        context = this,
                        entry = ActivityEntry(
                            timestamp = sentAt,
                            packageName = sourcePackage,
                            sender = sender,
                            incomingMessage = incomingMessage,
                            reply = replyText,
                            result = "ENVIADO",
                            reason = replyReason
                        )
                    )

                    // Menu and welcome state change only after a successful send, keeping the
                    // waiting and cooldown records in step with what was actually delivered.
                    if (shouldSendMenu) {
                        MenuSettingsStorage.markWaiting(
                            context = this,
                            packageName = sourcePackage,
                            sender = sender,
                            now = sentAt
                        )
                    }

                    if (menuOption != null) {
                        MenuSettingsStorage.clearWaiting(
                            context = this,
                            packageName = sourcePackage,
                            sender = sender
                        )
                    }

                    if (shouldSendWelcome) {
                        AutomationSettingsStorage.markWelcomed(
                            context = this,
                            packageName = sourcePackage,
                            sender = sender,
                            now = sentAt
                        )
                    }
                } else {
                    // On failure the quota is refunded and the fingerprint released, so a retry of
                    // the same message is neither blocked nor charged twice.
                    UsageQuotaManager.refundResponse()
                    ReplyStorage.releaseNotification(this, notificationKey)

                    ActivityLogStorage.add(
                        context = this,
                        entry = ActivityEntry(
                            timestamp = sentAt,
                            packageName = sourcePackage,
                            sender = sender,
                            incomingMessage = incomingMessage,
                            reply = replyText,
                            result = "ERROR",
                            reason = "La aplicación rechazó la respuesta rápida"
                        )
                    )
                }
            }
        }

        // The delay is clamped to 0–60 s before converting: 90 becomes 60000 ms and -5 becomes 0.
        val delayMillis = automationSettings.delaySeconds
            .coerceIn(0, 60) * 1000L

        // With no delay, the send runs at once on the listener's calling thread; otherwise it is
        // posted to the main looper.
        if (delayMillis == 0L) {
            sendReplyAction()
        } else {
            Handler(Looper.getMainLooper()).postDelayed(
                sendReplyAction,
                delayMillis
            )
        }
    }

    /**
     * Every remote input of the action receives the same reply text under its own resultKey, and
     * the bundle is attached to a blank fill-in intent before the action's PendingIntent is fired.
     * The result is true whenever send does not throw, and false on cancellation or any other
     * exception.
     */
    private fun sendReply(
        remoteInputAction: Notification.Action,
        reply: String
    ): Boolean {
        return try {
            val intent = Intent()

            val resultData = Bundle()

            remoteInputAction.remoteInputs.forEach { remoteInput ->
                resultData.putCharSequence(remoteInput.resultKey, reply)
            }

            RemoteInput.addResultsToIntent(
                remoteInputAction.remoteInputs,
                intent,
                resultData
            )

            remoteInputAction.actionIntent.send(
                this,
                0,
                intent
            )

            true
        } catch (_: PendingIntent.CanceledException) {
            false
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The reservation and the action lookup happen on the caller's thread, like the static path,
     * but a duplicate here returns without a log entry.
     */
    private fun requestDynamicReply(
        sourceNotification: StatusBarNotification,
        notification: Notification,
        sender: String,
        incomingMessage: String,
        groupName: String,
        integrationSettings: IntegrationSettings,
        sheetSources: List<SpreadsheetSource>,
        aiApiKey: String?,
        aiSettings: AiSettings,
        fallbackMessage: String?,
        delaySeconds: Int,
        now: Long
    ) {
        val sourcePackage = sourceNotification.packageName

        val notificationKey = listOf(
            sourcePackage,
            incomingMessage.normalizeForDuplicate()
        ).joinToString("|")

        val reserved = ReplyStorage.tryReserveNotification(
            context = this,
            fingerprint = notificationKey,
            now = now,
            windowMs = DUPLICATE_WINDOW_MS
        )

        if (!reserved) {
            return
        }

        val remoteInputAction = notification.actions?.firstOrNull { action ->
            action.remoteInputs?.isNotEmpty() == true
        } ?: run {
            ReplyStorage.releaseNotification(this, notificationKey)
            return
        }

        // A single-thread executor runs these lookups one at a time in submission order, so a slow
        // integration or AI call delays every queued request behind it.
        aiExecutor.execute {
            val integrationResult = IntegrationClient.resolve(
                settings = integrationSettings,
                spreadsheets = sheetSources,
                sender = sender,
                message = incomingMessage,
                packageName = sourcePackage,
                groupName = groupName
            )

            // The integration result is tried first. AI is tried only if that yields nothing and a
            // key exists. The fallback text is used only when there is no key, so a failed AI call
            // produces no reply; its error is kept for the log.
            var aiError: Throwable? = null
            val dynamicReply = integrationResult.getOrNull()
                ?: if (!aiApiKey.isNullOrBlank()) {
                    DeepSeekClient.generateReply(
                        apiKey = aiApiKey,
                        businessInstructions = aiSettings.businessInstructions,
                        incomingMessage = incomingMessage,
                        model = aiSettings.model,
                        maxTokens = aiSettings.maxTokens,
                        temperature = aiSettings.temperature,
                        customSystemPrompt = aiSettings.systemPrompt,
                        personality = aiSettings.personality,
                        behavior = aiSettings.behavior
                    ).onFailure { aiError = it }.getOrNull()?.let {
                        // The source label ends up in the log reason as "Respuesta de DeepSeek".
                        IntegrationReply(
                            text = it,
                            source = "DeepSeek"
                        )
                    }
                } else {
                    fallbackMessage
                        ?.takeIf { it.isNotBlank() }
                        ?.let {
                            IntegrationReply(
                                text = it,
                                source = "Respuesta predeterminada"
                            )
                        }
                }

            // The send is always posted to the main looper, even with zero delay, so it starts off
            // the executor thread.
            if (dynamicReply != null) {
                val sendDynamicReply = {
                    UsageQuotaManager.consumeResponse { quotaResult ->
                        if (!quotaResult.success) {
                            ReplyStorage.releaseNotification(this, notificationKey)

                            ActivityLogStorage.add(
                                context = this,
                                entry = ActivityEntry(
                                    timestamp = System.currentTimeMillis(),
                                    packageName = sourcePackage,
                                    sender = sender,
                                    incomingMessage = incomingMessage,
                                    reply = "",
                                    result = "IGNORADO",
                                    reason = quotaResult.message.ifBlank { "Límite gratuito agotado" }
                                )
                            )

                            return@consumeResponse
                        }

                        val sentAt = System.currentTimeMillis()

                        // Marked before sending, as in the static path, so the echo check can
                        // recognize the dynamic text.
                        ReplyStorage.markSentReply(this, dynamicReply.text, sentAt)

                        val sent = sendReply(remoteInputAction, dynamicReply.text)

                        // One log entry covers both outcomes; on failure the reply field is left
                        // empty.
                        ActivityLogStorage.add(
                            context = this,
                            entry = ActivityEntry(
                                timestamp = sentAt,
                                packageName = sourcePackage,
                                sender = sender,
                                incomingMessage = incomingMessage,
                                reply = if (sent) dynamicReply.text else "",
                                result = if (sent) "ENVIADO" else "ERROR",
                                reason = if (sent) "Respuesta de ${dynamicReply.source}" else "La aplicación rechazó la respuesta dinámica"
                            )
                        )

                        // A failed send refunds quota and releases the fingerprint, matching the
                        // static path's failure handling.
                        if (!sent) {
                            UsageQuotaManager.refundResponse()
                            ReplyStorage.releaseNotification(this, notificationKey)
                        }
                    }
                }

                // Same clamp as the static path: out-of-range values end up between 0 and 60000
                // ms.
                val delayMillis = delaySeconds.coerceIn(0, 60) * 1000L

                Handler(Looper.getMainLooper()).postDelayed(
                    sendDynamicReply,
                    delayMillis
                )
            } else {
                // With no reply, the log combines the integration's error message, or a not-found
                // text, with any AI error, e.g. "Integraciones: No se encontró una respuesta · IA:
                // timeout".
                ReplyStorage.releaseNotification(this, notificationKey)

                ActivityLogStorage.add(
                    context = this,
                    entry = ActivityEntry(
                        timestamp = System.currentTimeMillis(),
                        packageName = sourcePackage,
                        sender = sender,
                        incomingMessage = incomingMessage,
                        reply = "",
                        result = "ERROR",
                        reason = "Integraciones: " +
                            (integrationResult.exceptionOrNull()?.message ?: "No se encontró una respuesta") +
                            aiError?.let { " · IA: ${it.message}" }.orEmpty()
                    )
                )
            }
        }
    }

    companion object {
        /**
         * Same package and same normalized text within 15 s counts as a duplicate notification.
         */
        private const val DUPLICATE_WINDOW_MS = 15 * 1000L
        /**
         * A notification repeating our own reply within 30 s of sending is treated as an echo and
         * skipped.
         */
        private const val OWN_REPLY_WINDOW_MS = 30 * 1000L

        /**
         * Lives in the companion, so one worker thread is shared by every instance of the service
         * for the life of the process.
         */
        private val aiExecutor: ExecutorService = Executors.newSingleThreadExecutor()

        // Trimmed, lower-cased and with collapsed whitespace, for comparing messages.
        internal fun String.normalizeForDuplicate(): String {
            // For example, "  Hola\n  Mundo " becomes "hola mundo".
            return trim()
                .lowercase()
                .replace(Regex("\\s+"), " ")
        }

        /**
         * The trimmed sender is split on whitespace: "Ana María López" gives {nombre} "Ana" and
         * {apellido} "María López", while an empty sender gives empty strings for both. The date
         * uses dd/MM/yyyy and the time a 12-hour clock with an AM/PM marker, both in the default
         * locale. Every occurrence of a tag is replaced, ignoring case. Because {mensaje} is
         * replaced last, any tag text inside the incoming message stays literal.
         */
        internal fun applyReplyTags(
            template: String,
            sender: String,
            incomingMessage: String,
            now: Long
        ): String {
            val parts = sender
                .trim()
                .split(Regex("\\s+"))

            val firstName = parts.firstOrNull().orEmpty()
            val lastName = parts.drop(1).joinToString(" ")

            val date = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                .format(Date(now))

            val time = SimpleDateFormat("hh:mm a", Locale.getDefault())
                .format(Date(now))

            return template
                .replace("{nombre}", firstName, ignoreCase = true)
                .replace("{apellido}", lastName, ignoreCase = true)
                .replace("{fecha}", date, ignoreCase = true)
                .replace("{hora}", time, ignoreCase = true)
                .replace("{mensaje}", incomingMessage, ignoreCase = true)
        }
    }
}
