/*
 * Immutable bundle of reply-delay and welcome-message options, with defaults used before anything
 * is saved.
 */
package com.velbelio.autoreply

data class AutomationSettings(
    val delaySeconds: Int = 1,
    val welcomeEnabled: Boolean = false,
    val welcomeMessage: String = "¡Hola! Gracias por escribirnos. ¿Cómo podemos ayudarte?",
    val welcomeCooldownHours: Int = 12
)
