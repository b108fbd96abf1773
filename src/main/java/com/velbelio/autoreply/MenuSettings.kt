/*
 * Menu auto-reply configuration; load uses each default for any key not yet saved. optionsText
 * holds one "key | label | reply" line per option.
 */
package com.velbelio.autoreply

data class MenuSettings(
    val enabled: Boolean = false,
    val trigger: String = "menu",
    val title: String = "Elige una opción:",
    val showOptionsInMenu: Boolean = false,
    val optionsText: String = "1 | Precios | Cuéntanos qué producto te interesa.\n2 | Horarios | Atendemos de lunes a sábado.\n3 | Hablar con alguien | Un asesor te atenderá pronto.",
    val fallbackEnabled: Boolean = false,
    val fallbackMessage: String = "No entendí tu mensaje. Escribe MENU para ver las opciones.",
)
