package com.velbelio.autoreply

/**
 * Immutable AI reply configuration. Its defaults start with AI disabled, the DeepSeek provider
 * with the deepseek-chat model, a history limit of 10, 500 max tokens and temperature 0.7.
 */
data class AiSettings(
    val enabled: Boolean = false,
    val businessInstructions: String = "",
    val menuAssistantEnabled: Boolean = false,
    val provider: String = "DeepSeek",
    val model: String = "deepseek-chat",
    val websiteUrl: String = "",
    val historyLimit: Int = 10,
    val maxTokens: Int = 500,
    val temperature: Float = 0.7f,
    val systemPrompt: String = "",
    val personality: String = "Amable, profesional y clara",
    val behavior: String = "No inventar información y ofrecer ayuda humana cuando sea necesario"
)
