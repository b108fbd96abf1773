/*
 * Describes a messaging app by display name, package identifiers and default-enabled flag.
 */
package com.velbelio.autoreply

data class MessagingApp(
    val name: String,
    val packages: Set<String>,
    val defaultEnabled: Boolean = false
)
