/*
 * Holds all auto-reply settings in one private preferences file: two on/off switches, the keyword
 * rules as a JSON array, and two short-lived markers. tryReserveNotification and
 * releaseNotification stop the same notification from being handled twice within a time window.
 * markSentReply and isRecentlySentReply let a caller recognise its own reply when it comes back as
 * notification text. Switches and rules are written with apply, while the markers use commit so
 * they are stored before the call returns.
 */
package com.velbelio.autoreply

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object ReplyStorage {
    private const val PREFS = "auto_reply_preferences"
    private const val KEY_SERVICE_ENABLED = "service_enabled"
    private const val KEY_KEYWORD_REPLIES_ENABLED = "keyword_replies_enabled"
    private const val KEY_RULES = "rules"
    private const val KEY_LAST_FINGERPRINT = "last_notification_fingerprint"
    private const val KEY_LAST_FINGERPRINT_TIME = "last_notification_time"
    private const val KEY_LAST_SENT_REPLY = "last_sent_reply"
    private const val KEY_LAST_SENT_REPLY_TIME = "last_sent_reply_time"

    /**
     * The service stays off until it is explicitly enabled.
     */
    fun isServiceEnabled(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_SERVICE_ENABLED, false)
    }

    fun setServiceEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SERVICE_ENABLED, enabled)
            .apply()
    }

    /**
     * Keyword replies count as on when the value was never set.
     */
    fun areKeywordRepliesEnabled(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_KEYWORD_REPLIES_ENABLED, true)
    }

    fun setKeywordRepliesEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_KEYWORD_REPLIES_ENABLED, enabled)
            .apply()
    }

    fun loadRules(context: Context): List<ReplyRule> {
        val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_RULES, null)
        // The sample rules are not written back, so they keep reappearing until saveRules stores
        // something.
        if (saved.isNullOrBlank()) {
            // Sin reglas guardadas: dos reglas de ejemplo desactivadas.
            return listOf(
                ReplyRule("Hola", "¡Hola! Gracias por escribirnos. ¿Cómo podemos ayudarte?", enabled = false),
                ReplyRule("Horario", "Nuestro horario es de lunes a sábado, de 8:00 a. m. a 5:00 p. m.", enabled = false)
            )
        }
        // Malformed JSON or a missing keyword or reply gives an empty list, not the samples.
        // Missing optional fields take the ReplyRule defaults.
        return runCatching {
            val array = JSONArray(saved)
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                ReplyRule(
                    keyword = item.getString("keyword"),
                    reply = item.getString("reply"),
                    enabled = item.optBoolean("enabled", true),
                    matchMode = item.optString("matchMode", "CONTAINS"),
                    caseSensitive = item.optBoolean("caseSensitive", false)
                )
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Replaces the whole stored list. An empty list stores [], so later loads return no rules
     * instead of the samples.
     */
    fun saveRules(context: Context, rules: List<ReplyRule>) {
        val array = JSONArray()
        rules.forEach { rule ->
            array.put(
                JSONObject()
                    .put("keyword", rule.keyword)
                    .put("reply", rule.reply)
                    .put("enabled", rule.enabled)
                    .put("matchMode", rule.matchMode)
                    .put("caseSensitive", rule.caseSensitive)
            )
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_RULES, array.toString())
            .apply()
    }

    /**
     * Synchronized so the read and write happen as one step for callers in this process. The
     * result is whether commit succeeded.
     */
    @Synchronized
    fun tryReserveNotification(context: Context, fingerprint: String, now: Long, windowMs: Long): Boolean {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val previousFingerprint = preferences.getString(KEY_LAST_FINGERPRINT, null)
        val previousTime = preferences.getLong(KEY_LAST_FINGERPRINT_TIME, 0L)
        // Same fingerprint inside the window counts as a duplicate: with windowMs 5000 and a
        // stored time of 10000, now 14000 gives 4000 < 5000 and returns false, while now 15000
        // reserves it again. A different fingerprint overwrites the stored one.
        if (previousFingerprint == fingerprint && now - previousTime < windowMs) return false
        return preferences.edit()
            .putString(KEY_LAST_FINGERPRINT, fingerprint)
            .putLong(KEY_LAST_FINGERPRINT_TIME, now)
            .commit()
    }

    @Synchronized
    fun releaseNotification(context: Context, fingerprint: String) {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Clears the marker only if it still holds this fingerprint, so a newer reservation for
        // another notification is not undone.
        if (preferences.getString(KEY_LAST_FINGERPRINT, null) != fingerprint) return
        preferences.edit().remove(KEY_LAST_FINGERPRINT).remove(KEY_LAST_FINGERPRINT_TIME).commit()
    }

    /**
     * Stores the reply normalized, so it compares directly with normalized notification text.
     */
    @Synchronized
    fun markSentReply(context: Context, reply: String, now: Long) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_SENT_REPLY, normalize(reply))
            .putLong(KEY_LAST_SENT_REPLY_TIME, now)
            .commit()
    }

    fun isRecentlySentReply(context: Context, notificationText: String, now: Long, windowMs: Long): Boolean {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val sentReply = preferences.getString(KEY_LAST_SENT_REPLY, null) ?: return false
        val sentTime = preferences.getLong(KEY_LAST_SENT_REPLY_TIME, 0L)
        // Once the window has passed, the stored reply is ignored.
        if (now - sentTime >= windowMs) return false

        val normalizedNotification = normalize(notificationText)
        // endsWith also catches the reply shown after a prefix, e.g. "You: thanks!" ends with the
        // stored "thanks!".
        return normalizedNotification == sentReply || normalizedNotification.endsWith(sentReply)
    }

    /**
     * Trims, lowercases, strips runs of *, _, ~ and backtick characters and collapses whitespace,
     * so " *Hola*   Mundo" becomes "hola mundo".
     */
    private fun normalize(value: String): String {
        return value.trim()
            .lowercase()
            .replace(Regex("[*_~`]+"), "")
            .replace(Regex("\\s+"), " ")
    }
}
