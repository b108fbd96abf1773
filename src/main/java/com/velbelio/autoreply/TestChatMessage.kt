/*
 * Holds one test chat message, flagged by sender and timestamped at creation.
 */
package com.velbelio.autoreply

internal data class TestChatMessage(
    val id: Long,
    val text: String,
    val fromUser: Boolean,
    val timestamp: Long = System.currentTimeMillis()
)
