/*
 * A keyword rule that compares a trimmed message with its trimmed keyword, lowercasing both unless
 * caseSensitive is set.
 */
package com.velbelio.autoreply

data class ReplyRule(
    val keyword: String,
    val reply: String,
    val enabled: Boolean = true,
    val matchMode: String = "CONTAINS",
    val caseSensitive: Boolean = false
) {
    fun matches(message: String): Boolean {
        val normalizedMessage = if (caseSensitive) message.trim() else message.trim().lowercase()
        val normalizedKeyword = if (caseSensitive) keyword.trim() else keyword.trim().lowercase()
        // A blank keyword never matches; otherwise CONTAINS with an empty keyword would match
        // every message.
        if (normalizedKeyword.isBlank()) return false
        // An unknown matchMode falls back to CONTAINS, so "hola" matches "Hola, buenas" under
        // CONTAINS but not under EXACT.
        return when (matchMode) {
            "EXACT" -> normalizedMessage == normalizedKeyword
            "STARTS_WITH" -> normalizedMessage.startsWith(normalizedKeyword)
            "ENDS_WITH" -> normalizedMessage.endsWith(normalizedKeyword)
            else -> normalizedMessage.contains(normalizedKeyword)
        }
    }
}
