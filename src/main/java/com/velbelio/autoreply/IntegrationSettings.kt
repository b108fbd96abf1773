/*
 * Holds the user's sheet and server options, which default to disabled with empty strings.
 */
package com.velbelio.autoreply

data class IntegrationSettings(
    val sheetsEnabled: Boolean = false,
    val sheetsCsvUrl: String = "",
    val serverEnabled: Boolean = false,
    val serverUrl: String = "",
    val serverToken: String = "",
    val serverHeaderName: String = "",
    val serverHeaderValue: String = ""
)
