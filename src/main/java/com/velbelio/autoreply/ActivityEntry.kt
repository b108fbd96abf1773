/*
 * Immutable log record pairing an incoming app message with its reply outcome.
 */
package com.velbelio.autoreply

data class ActivityEntry(val timestamp: Long, val packageName: String, val sender: String, val incomingMessage: String, val reply: String, val result: String, val reason: String)
