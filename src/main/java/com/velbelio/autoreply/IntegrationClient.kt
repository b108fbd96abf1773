/*
 * Builds an automatic reply for an incoming message by trying sources in a fixed order: each
 * enabled spreadsheet, then the single sheet from settings, then the configured HTTPS server. The
 * first non-blank reply wins, and its source label is returned with it. Sheet lookups download a
 * CSV and take the first row whose keyword appears in the message. Server calls POST a JSON body
 * and read its "reply" field. Both public entry points wrap the work in runCatching, so a network,
 * HTTP-status or JSON error in any source ends the search and comes back as a failed Result.
 */
package com.velbelio.autoreply

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object IntegrationClient {
    /**
     * Sends a fixed sample message to the given server so its URL and header can be checked before
     * they are saved into settings.
     */
    fun testServer(
        serverUrl: String,
        headerName: String,
        headerValue: String
    ): Result<IntegrationReply> = runCatching {
        // A missing or blank "reply" field becomes a failure here, so the caller sees an error
        // rather than an empty success.
        val reply = callServer(
            serverUrl = serverUrl,
            headerName = headerName,
            headerValue = headerValue,
            sender = "Usuario de prueba",
            message = "Hola, este es un mensaje de prueba",
            packageName = "com.whatsapp",
            groupName = "",
            phone = ""
        ) ?: throw IllegalStateException("El servidor no devolvió el campo reply.")
        IntegrationReply(text = reply, source = "Servidor propio")
    }

    /**
     * Returns success(null) when no source is enabled or none produced a reply.
     */
    fun resolve(
        settings: IntegrationSettings,
        spreadsheets: List<SpreadsheetSource>,
        sender: String,
        message: String,
        packageName: String,
        groupName: String = "",
        phone: String = ""
    ): Result<IntegrationReply?> = runCatching {
        for (sheet in spreadsheets) {
            if (!sheet.enabled || !sheet.csvUrl.startsWith("https://")) continue
            lookupSheet(sheet.csvUrl, message)?.let {
                return@runCatching IntegrationReply(text = it, source = "Google Sheets · ${sheet.name}")
            }
        }

        if (settings.sheetsEnabled && settings.sheetsCsvUrl.startsWith("https://")) {
            lookupSheet(settings.sheetsCsvUrl, message)?.let {
                return@runCatching IntegrationReply(text = it, source = "Google Sheets")
            }
        }

        if (settings.serverEnabled && settings.serverUrl.startsWith("https://")) {
            // Without an explicit header value, fall back to a bearer token built from serverToken.
            val headerValue = settings.serverHeaderValue.ifBlank {
                // For example, a blank header value and a token "abc" give "Bearer abc".
                // callServer still sends it only if headerName is non-blank too.
                settings.serverToken.takeIf { it.isNotBlank() }?.let { "Bearer $it" }.orEmpty()
            }
            callServer(
                serverUrl = settings.serverUrl,
                headerName = settings.serverHeaderName,
                headerValue = headerValue,
                sender = sender,
                message = message,
                packageName = packageName,
                groupName = groupName,
                phone = phone
            )?.let {
                return@runCatching IntegrationReply(text = it, source = "Servidor propio")
            }
        }

        null
    }

    /**
     * Returns the reply of the first matching row in file order, or null if none match. Throws on
     * a non-2xx status.
     */
    private fun lookupSheet(csvUrl: String, message: String): String? {
        val connection = (URL(csvUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 12_000
            readTimeout = 15_000
        }
        return try {
            // Reading responseCode is what sends the GET request.
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException("Google Sheets respondió ${connection.responseCode}")
            }
            val rows = connection.inputStream.bufferedReader().use { reader ->
                reader.readLines()
            }
            // Skip the header row; column 0 is the keyword, column 1 the reply.
            rows.drop(1).firstNotNullOfOrNull { line ->
                val columns = parseCsvLine(line)
                val keyword = columns.getOrNull(0)?.trim().orEmpty()
                val reply = columns.getOrNull(1)?.trim().orEmpty()
                // Rows with a blank keyword or reply never match. For example, keyword "precio"
                // matches the message "¿Cuál es el PRECIO?".
                if (keyword.isNotBlank() && reply.isNotBlank() && message.contains(keyword, ignoreCase = true)) {
                    reply
                } else {
                    null
                }
            }
        } finally {
            // Runs on success and on any exception, so the connection is always released.
            connection.disconnect()
        }
    }

    private fun callServer(
        serverUrl: String,
        headerName: String,
        headerValue: String,
        sender: String,
        message: String,
        packageName: String,
        groupName: String,
        phone: String
    ): String? {
        // These five field names are the request format the server must accept.
        val body = JSONObject()
            .put("sender", sender)
            .put("message", message)
            .put("app", packageName)
            .put("group_name", groupName)
            .put("phone", phone)
        val connection = (URL(serverUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 12_000
            readTimeout = 20_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            // The custom header is set only when both its name and value are non-blank, and both
            // are trimmed first.
            if (headerName.isNotBlank() && headerValue.isNotBlank()) {
                setRequestProperty(headerName.trim(), headerValue.trim())
            }
        }
        return try {
            // The body must be written before responseCode is read, since reading it completes the
            // request.
            connection.outputStream.use { output ->
                output.write(body.toString().toByteArray())
            }
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException("Servidor respondió ${connection.responseCode}")
            }
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            // A missing "reply" field gives an empty string and so null. A body that is not JSON
            // throws instead.
            JSONObject(text).optString("reply").trim().takeIf { it.isNotBlank() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Splits on commas outside double quotes, and the quote characters themselves are dropped. For
     * example, `"a,b",c` gives ["a,b", "c"].
     */
    private fun parseCsvLine(line: String): List<String> {
        val result = mutableListOf<String>()
        val current = StringBuilder()
        var quoted = false
        for (char in line) {
            when {
                char == '"' -> quoted = !quoted
                char == ',' && !quoted -> {
                    result.add(current.toString())
                    current.clear()
                }
                else -> current.append(char)
            }
        }
        // The last field is always added, so an empty line yields [""] and a one-column row gets a
        // blank reply.
        result.add(current.toString())
        return result
    }
}
