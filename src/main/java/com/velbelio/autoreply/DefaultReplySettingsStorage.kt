/*
 * Persists DefaultReplySettings in a private SharedPreferences file, with one key per field. load
 * and save use the same key names, so a key renamed in only one of them makes stored values
 * quietly fall back to defaults.
 */
package com.velbelio.autoreply

import android.content.Context

object DefaultReplySettingsStorage {
    private const val PREFS = "default_reply_settings"

    /**
     * Missing keys take the DefaultReplySettings defaults.
     */
    fun load(context: Context): DefaultReplySettings {
        // MODE_PRIVATE keeps the file readable only by this app.
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val defaults = DefaultReplySettings()
        // Each missing key falls back to the matching field of a fresh DefaultReplySettings, and
        // orEmpty turns a null string into "".
        return DefaultReplySettings(
            message = prefs.getString("message", defaults.message).orEmpty(),
            source = prefs.getString("source", defaults.source).orEmpty(),
            delaySeconds = prefs.getInt("delay_seconds", defaults.delaySeconds),
            followUpEnabled = prefs.getBoolean("follow_up_enabled", defaults.followUpEnabled),
            followUpMessage = prefs.getString("follow_up_message", defaults.followUpMessage).orEmpty(),
            followUpMinutes = prefs.getInt("follow_up_minutes", defaults.followUpMinutes)
        )
    }

    fun save(context: Context, settings: DefaultReplySettings) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load right after save sees the new values.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("message", settings.message)
            .putString("source", settings.source)
            .putInt("delay_seconds", settings.delaySeconds)
            .putBoolean("follow_up_enabled", settings.followUpEnabled)
            .putString("follow_up_message", settings.followUpMessage)
            .putInt("follow_up_minutes", settings.followUpMinutes)
            .apply()
    }
}
