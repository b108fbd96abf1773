/*
 * Stores MenuSettings in a private preferences file and turns its text fields into menu behaviour:
 * it parses option lines, matches trigger words and builds the menu text. Replies are escaped by
 * encodeReply so a multi-line reply fits on one option line, and parseOptions decodes them. A
 * second preferences file records, per package and sender, when markWaiting ran. isWaiting reads
 * that record, and clearWaiting removes it.
 */
package com.velbelio.autoreply

import android.content.Context

object MenuSettingsStorage {
    private const val PREFS = "menu_settings"
    private const val PENDING_PREFS = "pending_menus"
    /**
     * 30 minutes in milliseconds, which is 1,800,000.
     */
    private const val PENDING_WINDOW_MS = 30 * 60 * 1000L

    fun load(context: Context): MenuSettings {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val defaults = MenuSettings()
        // orEmpty only turns a null from getString into an empty string; missing keys already get
        // the defaults.
        return MenuSettings(
            enabled = prefs.getBoolean("enabled", defaults.enabled),
            trigger = prefs.getString("trigger", defaults.trigger).orEmpty(),
            title = prefs.getString("title", defaults.title).orEmpty(),
            showOptionsInMenu = prefs.getBoolean("show_options_in_menu", defaults.showOptionsInMenu),
            optionsText = prefs.getString("options", defaults.optionsText).orEmpty(),
            fallbackEnabled = prefs.getBoolean("fallback_enabled", defaults.fallbackEnabled),
            fallbackMessage = prefs.getString("fallback_message", defaults.fallbackMessage).orEmpty(),
        )
    }

    fun save(context: Context, settings: MenuSettings) {
        // apply writes to disk in the background, but a load right afterwards already sees the new
        // values.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean("enabled", settings.enabled)
            .putString("trigger", settings.trigger)
            .putString("title", settings.title)
            .putBoolean("show_options_in_menu", settings.showOptionsInMenu)
            .putString("options", settings.optionsText)
            .putBoolean("fallback_enabled", settings.fallbackEnabled)
            .putString("fallback_message", settings.fallbackMessage)
            .apply()
    }

    fun parseOptions(text: String): List<MenuOption> {
        return text.lineSequence().mapNotNull { line ->
            val parts = line.split("|", limit = 3).map { it.trim() }
            // Drops lines without two separators and lines with a blank key or reply; a blank
            // label is allowed.
            if (parts.size != 3 || parts[0].isBlank() || parts[2].isBlank()) {
                null
            } else {
                MenuOption(parts[0], parts[1], decodeReply(parts[2]))
            }
        }.toList()
    }

    /**
     * Backslashes are doubled first, so a typed backslash-n survives decoding as text. Any
     * line-break style becomes the two characters backslash and n.
     */
    fun encodeReply(text: String): String {
        return text
            .replace("\\", "\\\\")
            .replace("\r\n", "\n")
            .replace("\r", "\n")
            .replace("\n", "\\n")
    }

    // Reverses encodeReply: "\n" becomes a line break and "\\" a single backslash.
    private fun decodeReply(text: String): String {
        val output = StringBuilder()
        var index = 0
        while (index < text.length) {
            val character = text[index]
            // A backslash before any other character, or at the end, is copied as it stands, so
            // "a\tb" stays unchanged.
            if (character == '\\' && index + 1 < text.length) {
                when (text[index + 1]) {
                    'n' -> {
                        output.append('\n')
                        index += 2
                        continue
                    }
                    '\\' -> {
                        output.append('\\')
                        index += 2
                        continue
                    }
                }
            }
            output.append(character)
            index++
        }
        return output.toString()
    }

    fun triggerWords(text: String): List<String> {
        // Words may be separated by commas, semicolons or line breaks. Only the first of any words
        // differing just in case is kept, so "Menu, menu; Info" gives [Menu, Info].
        return text.split(',', '\n', ';')
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase() }
    }

    fun matchesTrigger(settings: MenuSettings, message: String): Boolean {
        // This is a substring match, so "menu" also matches "menus"; with no trigger words the
        // result is false.
        return triggerWords(settings.trigger).any { word ->
            message.contains(word, ignoreCase = true)
        }
    }

    fun buildMenu(settings: MenuSettings): String {
        // Each option goes on its own line as "key. label", or as just the key when the label is
        // blank. A line break is added only after existing text, so a blank title leaves no
        // leading line break. The result is empty if the title is blank and options are hidden.
        val options = parseOptions(settings.optionsText)
        return buildString {
            val title = settings.title.trim()
            if (title.isNotBlank()) {
                append(title)
            }
            if (settings.showOptionsInMenu) {
                options.forEach { option ->
                    if (isNotEmpty()) {
                        append('\n')
                    }
                    append(option.key)
                    if (option.label.isNotBlank()) {
                        append(". ")
                        append(option.label)
                    }
                }
            }
        }
    }

    fun markWaiting(
        context: Context,
        packageName: String,
        sender: String,
        now: Long,
    ) {
        val key = pendingKey(packageName, sender)
        context.getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(key, now)
            .apply()
    }

    fun isWaiting(
        context: Context,
        packageName: String,
        sender: String,
        now: Long,
    ): Boolean {
        val key = pendingKey(packageName, sender)
        val sentAt = context.getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE)
            .getLong(key, 0L)
        // A stored 0 means no record. The window is strict: for a record at 1,000, a check at
        // 1,801,000 gives 1,800,000, which is not below the window, so the result is false.
        // Expired records stay stored.
        return sentAt > 0L && now - sentAt < PENDING_WINDOW_MS
    }

    fun clearWaiting(context: Context, packageName: String, sender: String) {
        context.getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(pendingKey(packageName, sender))
            .apply()
    }

    // The sender is stored as a hash so the raw name is not kept in preferences.
    private fun pendingKey(packageName: String, sender: String): String {
        // Trimming and lowercasing make " Sender" and "sender" map to the same key.
        val normalizedSender = sender.trim().lowercase()
        return "${packageName}_${normalizedSender.hashCode()}"
    }
}
