/*
 * Stores automation settings and per-sender welcome timestamps as keys in one private
 * SharedPreferences file. Values are clamped only when saved, so load returns stored values as
 * they are and falls back to the same defaults as AutomationSettings. The welcome pair works as
 * check-then-record: wasWelcomedRecently compares now with the timestamp that markWelcomed wrote
 * under the same derived key.
 */
package com.velbelio.autoreply

import android.content.Context

object AutomationSettingsStorage {
    private const val PREFS = "automation_settings"
    private const val DELAY_SECONDS = "delay_seconds"
    private const val WELCOME_ENABLED = "welcome_enabled"
    private const val WELCOME_MESSAGE = "welcome_message"
    private const val WELCOME_COOLDOWN_HOURS = "welcome_cooldown_hours"

    fun load(context: Context): AutomationSettings {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return AutomationSettings(
            delaySeconds = prefs.getInt(DELAY_SECONDS, 1),
            welcomeEnabled = prefs.getBoolean(WELCOME_ENABLED, false),
            welcomeMessage = prefs.getString(WELCOME_MESSAGE, "¡Hola! Gracias por escribirnos. ¿Cómo podemos ayudarte?").orEmpty(),
            welcomeCooldownHours = prefs.getInt(WELCOME_COOLDOWN_HOURS, 12)
        )
    }

    fun save(context: Context, settings: AutomationSettings) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(DELAY_SECONDS, settings.delaySeconds.coerceIn(0, 60))
            .putBoolean(WELCOME_ENABLED, settings.welcomeEnabled)
            .putString(WELCOME_MESSAGE, settings.welcomeMessage)
            .putInt(WELCOME_COOLDOWN_HOURS, settings.welcomeCooldownHours.coerceIn(1, 24 * 7))
            .apply()
    }

    fun wasWelcomedRecently(context: Context, packageName: String, sender: String, now: Long, cooldownHours: Int): Boolean {
        // A blank sender counts as already welcomed, so no welcome is sent.
        if (sender.isBlank()) return true
        val key = welcomeKey(packageName, sender)
        val last = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(key, 0L)
        // Long arithmetic keeps large hour counts from overflowing Int, for example 12 hours gives
        // 43,200,000 ms.
        val cooldownMs = cooldownHours * 60L * 60L * 1000L
        // A sender with no record reads 0, so the gap is roughly the whole epoch time and the
        // result is false.
        return now - last < cooldownMs
    }

    fun markWelcomed(context: Context, packageName: String, sender: String, now: Long) {
        // Blank senders are never recorded, which matches the early return in wasWelcomedRecently.
        if (sender.isBlank()) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(welcomeKey(packageName, sender), now)
            .apply()
    }

    private fun welcomeKey(packageName: String, sender: String): String {
        // Trimming and lowercasing first means "Ana " and "ana" share one timestamp within an app
        // package.
        return "welcomed_" + packageName + "_" + sender.trim().lowercase().hashCode()
    }
}
