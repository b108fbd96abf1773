/*
 * Stores the list of spreadsheet sources as one JSON array string in private shared preferences.
 * load rebuilds each source from that array. When nothing is stored yet, load derives a single
 * source from the older integration settings. save replaces the whole array, so even an empty
 * saved list ("[]") stops load from falling back to those settings.
 */
package com.velbelio.autoreply

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object SpreadsheetStorage {

    private const val PREFS = "spreadsheet_sources"
    private const val KEY_ITEMS = "items"

    fun load(context: Context): List<SpreadsheetSource> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_ITEMS, null)

        if (raw.isNullOrBlank()) {
            // Nothing stored yet: fall back to the single sheet kept in the older integration settings.
            val legacy = IntegrationSettingsStorage.load(context)
            // A blank legacy URL yields no source even when the legacy sheets flag is on.
            return if (legacy.sheetsCsvUrl.isNotBlank()) {
                // This derived source gets a fresh time-based id on every load until the list is
                // saved.
                listOf(
                    SpreadsheetSource(
                        name = "Hoja principal",
                        csvUrl = legacy.sheetsCsvUrl,
                        enabled = legacy.sheetsEnabled
                    )
                )
            } else {
                emptyList()
            }
        }

        // A malformed array, or any entry missing id, name or csvUrl, makes the whole result empty
        // rather than partly parsed.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    add(
                        SpreadsheetSource(
                            id = item.getLong("id"),
                            name = item.getString("name"),
                            csvUrl = item.getString("csvUrl"),
                            enabled = item.optBoolean("enabled", true)
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    fun save(context: Context, sources: List<SpreadsheetSource>) {
        val array = JSONArray()
        sources.forEach { source ->
            array.put(
                JSONObject()
                    .put("id", source.id)
                    .put("name", source.name)
                    .put("csvUrl", source.csvUrl)
                    .put("enabled", source.enabled)
            )
        }

        // apply updates the in-memory preferences at once and writes to disk in the background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ITEMS, array.toString())
            .apply()
    }
}
