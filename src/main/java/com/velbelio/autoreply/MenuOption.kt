/*
 * One menu entry from parseOptions: key, display label and decoded reply text.
 */
package com.velbelio.autoreply

data class MenuOption(
    val key: String,
    val label: String,
    val reply: String,
)
