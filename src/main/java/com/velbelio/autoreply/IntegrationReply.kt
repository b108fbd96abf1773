/*
 * Holds a reply's text and a label naming which source produced it.
 */
package com.velbelio.autoreply

data class IntegrationReply(
    val text: String,
    val source: String
)
