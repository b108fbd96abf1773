/*
 * Stores IntegrationSettings in a private SharedPreferences file, with one key per field. load and
 * save must use identical key strings, or a saved value will read back as its default.
 */
package com.velbelio.autoreply

import android.content.Context

object IntegrationSettingsStorage {
    private const val PREFS = "integration_settings"

    /**
     * Missing keys load as false or as an empty string, and orEmpty keeps every string non-null.
     */
    fun load(context: Context): IntegrationSettings {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return IntegrationSettings(
            sheetsEnabled = prefs.getBoolean("sheets_enabled", false),
            sheetsCsvUrl = prefs.getString("sheets_url", "").orEmpty(),
            serverEnabled = prefs.getBoolean("server_enabled", false),
            serverUrl = prefs.getString("server_url", "").orEmpty(),
            serverToken = prefs.getString("server_token", "").orEmpty(),
            serverHeaderName = prefs.getString("server_header_name", "").orEmpty(),
            serverHeaderValue = prefs.getString("server_header_value", "").orEmpty()
        )
    }

    /**
     * apply() writes to disk in the background, while a load straight afterwards already sees the
     * new values in memory.
     */
    fun save(context: Context, settings: IntegrationSettings) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("sheets_enabled", settings.sheetsEnabled)
            .putString("sheets_url", settings.sheetsCsvUrl)
            .putBoolean("server_enabled", settings.serverEnabled)
            .putString("server_url", settings.serverUrl)
            .putString("server_token", settings.serverToken)
            .putString("server_header_name", settings.serverHeaderName)
            .putString("server_header_value", settings.serverHeaderValue)
            .apply()
    }
}
