/*
 * Sends one customer message to a chat completions endpoint and returns the model's reply text as
 * a Result. generateReply builds a system prompt, packs it with the message into a JSON body and
 * POSTs it. It then reads the success or error stream and pulls out the first choice's content.
 * Any failure ends up as a failed Result rather than a thrown exception: network errors, a non-2xx
 * status, malformed JSON or blank content.
 */
package com.velbelio.autoreply

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object DeepSeekClient {
    // The chat completions address: a setting, so that tests can point it at a local server.
    @Volatile
    internal var endpoint = "https://api.deepseek.com/chat/completions"

    /**
     * Performs blocking network I/O on the calling thread, and runCatching also catches exceptions
     * from building the request.
     */
    fun generateReply(
        apiKey: String,
        businessInstructions: String,
        incomingMessage: String,
        model: String = "deepseek-chat",
        maxTokens: Int = 500,
        temperature: Float = 0.7f,
        customSystemPrompt: String = "",
        personality: String = "",
        behavior: String = ""
    ): Result<String> = runCatching {
        // Sections go in a fixed order: base prompt, personality, behavior, then business
        // information, each after a blank line; blank optional parts are left out entirely.
        val systemPrompt = buildString {
            append(customSystemPrompt.trim().ifBlank {
                "Eres el asistente de atención al cliente de un negocio. Responde en español de forma clara."
            })
            if (personality.isNotBlank()) append("\n\nPersonalidad: ${personality.trim()}")
            if (behavior.isNotBlank()) append("\n\nComportamiento obligatorio: ${behavior.trim()}")
            if (businessInstructions.isNotBlank()) {
                append("\n\nInformación autorizada del negocio:\n")
                append(businessInstructions.trim())
            }
        }

        // Out-of-range settings are clamped rather than rejected: maxTokens 10 becomes 50, 9000
        // becomes 4000, and temperature 3.5 becomes 2.
        val body = JSONObject()
            .put("model", model.ifBlank { "deepseek-chat" })
            .put("stream", false)
            .put("max_tokens", maxTokens.coerceIn(50, 4000))
            .put("temperature", temperature.coerceIn(0f, 2f))
            .put("messages", JSONArray()
                .put(JSONObject().put("role", "system").put("content", systemPrompt))
                .put(JSONObject().put("role", "user").put("content", incomingMessage)))

        // endpoint is read once here, so changing it later does not affect a request already in
        // progress.
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 30000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer $apiKey")
        }

        try {
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val httpCode = connection.responseCode
            // A non-2xx body arrives on errorStream, which may be null; then the !! throws and the
            // call fails with that exception.
            val stream = if (httpCode in 200..299) connection.inputStream else connection.errorStream
            val text = stream!!.bufferedReader(Charsets.UTF_8).use { it.readText() }
            if (httpCode !in 200..299) {
                // Prefer the API's own error message, fall back to the status code
                val apiMessage = runCatching { JSONObject(text).getJSONObject("error").optString("message") }.getOrNull()
                // If the error body is not JSON or has no message, the text falls back to the
                // status code, for example "DeepSeek respondió 401".
                throw IllegalStateException(apiMessage?.takeIf { it.isNotBlank() } ?: "DeepSeek respondió $httpCode")
            }
            // Only the first choice is used, and trimmed empty content counts as a failure, so a
            // success never carries an empty reply.
            JSONObject(text).getJSONArray("choices").getJSONObject(0)
                .getJSONObject("message").getString("content").trim()
                .ifBlank { throw IllegalStateException("DeepSeek devolvió una respuesta vacía") }
        } finally {
            // Runs even when the status check or parsing throws, so the connection is released on
            // every path.
            connection.disconnect()
        }
    }
}
