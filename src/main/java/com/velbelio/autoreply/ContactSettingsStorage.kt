/*
 * Saves and loads ContactSettings in their own private preferences file. shouldReply decides from
 * those settings and a sender name whether a reply is allowed. It applies the group check first,
 * then a loose name match against the stored list.
 */
package com.velbelio.autoreply

import android.content.Context

object ContactSettingsStorage {
    private const val PREFS = "contact_settings"
    private const val MODE = "mode"
    private const val NAMES = "names"
    private const val GROUPS_ENABLED = "groups_enabled"

    fun load(context: Context): ContactSettings {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // An unknown or corrupted stored mode name falls back to EVERYONE instead of throwing.
        val mode = runCatching { ContactMode.valueOf(prefs.getString(MODE, ContactMode.EVERYONE.name).orEmpty()) }
            .getOrDefault(ContactMode.EVERYONE)
        return ContactSettings(
            mode = mode,
            names = prefs.getString(NAMES, "").orEmpty(),
            groupsEnabled = prefs.getBoolean(GROUPS_ENABLED, false)
        )
    }

    fun save(context: Context, settings: ContactSettings) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(MODE, settings.mode.name)
            .putString(NAMES, settings.names)
            .putBoolean(GROUPS_ENABLED, settings.groupsEnabled)
            .apply()
    }

    fun shouldReply(settings: ContactSettings, sender: String, isGroup: Boolean): Boolean {
        // Because this check runs before the mode, disabled groups get no reply even in EVERYONE
        // mode.
        if (isGroup && !settings.groupsEnabled) return false
        val normalizedSender = normalize(sender)
        // The list may mix newlines, commas and semicolons, and empty entries are dropped. For
        // example, "Ana;\nLuis," yields ana and luis.
        val targets = settings.names.split("\n", ",", ";")
            .map { normalize(it) }
            .filter { it.isNotBlank() }
        // Partial match in either direction counts as a hit.
        val matched = targets.any { normalizedSender.contains(it) || it.contains(normalizedSender) }
        // With an empty list nothing matches, so ONLY_LIST rejects everyone and EXCEPT_LIST
        // accepts everyone.
        return when (settings.mode) {
            ContactMode.EVERYONE -> true
            ContactMode.ONLY_LIST -> matched
            ContactMode.EXCEPT_LIST -> !matched
        }
    }

    private fun normalize(value: String): String {
        // Collapsing whitespace runs makes "Ana   María" compare as "ana maría".
        return value.trim().lowercase().replace(Regex("\\s+"), " ")
    }
}
