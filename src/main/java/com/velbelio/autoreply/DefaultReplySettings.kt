/*
 * Holds the greeting and optional timed follow-up settings; each field has a default that is used
 * when nothing is stored.
 */
package com.velbelio.autoreply

data class DefaultReplySettings(
    val message: String = "¡Hola! Gracias por escribirnos. ¿Cómo podemos ayudarte?",
    val source: String = "CUSTOM",
    val delaySeconds: Int = 1,
    val followUpEnabled: Boolean = false,
    val followUpMessage: String = "¿Necesitas ayuda con algo más?",
    val followUpMinutes: Int = 60
)
