/*
 * Describes one named CSV sheet link; its id defaults to the creation time in milliseconds.
 */
package com.velbelio.autoreply

data class SpreadsheetSource(
    val id: Long = System.currentTimeMillis(),
    val name: String,
    val csvUrl: String,
    val enabled: Boolean = true
)
