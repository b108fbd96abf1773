/*
 * Pairs a possibly null reply with the waitingForMenu flag from a test exchange.
 */
package com.velbelio.autoreply

internal data class TestReplyResult(
    val reply: String?,
    val waitingForMenu: Boolean
)
