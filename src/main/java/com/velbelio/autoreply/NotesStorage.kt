/*
 * Keeps notes as one JSON array string in private shared preferences. save replaces the whole
 * stored list, and load rebuilds it in the same order.
 */
package com.velbelio.autoreply

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object NotesStorage {
    private const val PREFS = "saved_notes"
    private const val KEY_NOTES = "notes"

    fun load(context: Context): List<SavedNote> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_NOTES, null) ?: return emptyList()
        // Any parse error, including a missing id, title or content, discards every note and
        // yields an empty list rather than a partial one.
        return runCatching {
            val array = JSONArray(raw)
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                SavedNote(
                    id = item.getLong("id"),
                    title = item.getString("title"),
                    content = item.getString("content")
                )
            }
        }.getOrDefault(emptyList())
    }

    fun save(context: Context, notes: List<SavedNote>) {
        val array = JSONArray()
        notes.forEach { note ->
            array.put(
                JSONObject()
                    .put("id", note.id)
                    .put("title", note.title)
                    .put("content", note.content)
            )
        }
        // apply writes in the background but updates the in-memory preferences at once, so a load
        // right after save in this process sees the new list.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_NOTES, array.toString())
            .apply()
    }
}
