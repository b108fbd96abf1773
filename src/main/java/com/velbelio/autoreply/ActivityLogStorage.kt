/*
 * Keeps a capped activity log as one JSON array string in private shared preferences. add reads
 * the whole log through load, prepends the entry and rewrites every entry through save. Both are
 * synchronized on the object, so two adds cannot interleave their read and write and drop an
 * entry. clear removes the stored key, and appName turns a package into a display name.
 */
package com.velbelio.autoreply

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object ActivityLogStorage {
    private const val PREFS = "activity_log"
    private const val KEY_ENTRIES = "entries"
    private const val MAX_ENTRIES = 200

    // Newest entry first; only the latest MAX_ENTRIES are kept.
    @Synchronized
    fun add(context: Context, entry: ActivityEntry) {
        // Example: with 200 stored entries the new one makes 201, and take drops the oldest,
        // leaving 200.
        val entries = load(context).toMutableList().apply {
            add(0, entry)
        }.take(MAX_ENTRIES)
        save(context, entries)
    }

    // Unreadable stored data yields an empty log.
    @Synchronized
    fun load(context: Context): List<ActivityEntry> {
        // When nothing has been saved yet, this returns an empty list without parsing.
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_ENTRIES, null) ?: return emptyList()

        return runCatching {
            val array = JSONArray(raw)
            // getLong and getString throw on a missing timestamp or packageName, and runCatching
            // then discards the whole log. The other fields fall back to empty strings through
            // optString.
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                ActivityEntry(
                    timestamp = item.getLong("timestamp"),
                    packageName = item.getString("packageName"),
                    sender = item.optString("sender"),
                    incomingMessage = item.optString("incomingMessage"),
                    reply = item.optString("reply"),
                    result = item.optString("result"),
                    reason = item.optString("reason"),
                )
            }
        }.getOrElse { emptyList() }
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_ENTRIES).apply()
    }

    /**
     * Falls back to the raw package name when no available app group lists it.
     */
    fun appName(packageName: String): String {
        val group = AppSelectionStorage.availableApps.firstOrNull { it.packages.contains(packageName) }
        return group?.name ?: packageName
    }

    private fun save(context: Context, entries: List<ActivityEntry>) {
        val array = JSONArray()
        entries.forEach { entry ->
            array.put(
                JSONObject()
                    .put("timestamp", entry.timestamp)
                    .put("packageName", entry.packageName)
                    .put("sender", entry.sender)
                    .put("incomingMessage", entry.incomingMessage)
                    .put("reply", entry.reply)
                    .put("result", entry.result)
                    .put("reason", entry.reason)
            )
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ENTRIES, array.toString())
            .apply()
    }
}
