/*
 * Persists the AI assistant settings in the "ai_settings" shared preferences and keeps the API key
 * there only in encrypted form, using an AES-GCM key held in the Android Keystore. saveApiKey
 * encrypts the trimmed key and stores the Base64 ciphertext and the cipher-chosen IV as a pair.
 * getApiKey decrypts that pair with the same keystore key and returns null when either entry is
 * missing or decryption fails. load and save map each AiSettings field to its own preference
 * entry, and save clamps the numeric fields. The keystore key is created on first use by either
 * key path and reused afterwards.
 */
package com.velbelio.autoreply

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.security.KeyStore

object AiSettingsStorage {

    private const val PREFS = "ai_settings"
    private const val API_KEY_DATA = "api_key_data"
    private const val API_KEY_IV = "api_key_iv"
    private const val AI_ENABLED = "ai_enabled"
    private const val BUSINESS_INSTRUCTIONS = "business_instructions"
    private const val MENU_ASSISTANT_ENABLED = "menu_assistant_enabled"

    /**
     * Keystore alias of the encryption key; changing it leaves older ciphertext unreadable,
     * because getOrCreateSecretKey would then generate a new key, decryption would fail and
     * getApiKey would return null.
     */
    private const val KEY_ALIAS = "autoreply_deepseek_key"

    /**
     * Checks only the ciphertext entry, so this can be true while getApiKey still returns null
     * when the IV is missing or decryption fails.
     */
    fun hasApiKey(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .contains(API_KEY_DATA)
    }

    fun saveApiKey(context: Context, apiKey: String) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is supplied, so the cipher picks a fresh one on every call; it is read back from
        // cipher.iv below and must be stored with the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())

        // The key is trimmed before encryption, so a pasted value with surrounding spaces comes
        // back without them.
        val encrypted = cipher.doFinal(apiKey.trim().toByteArray(Charsets.UTF_8))

        // Ciphertext and IV are written in one edit so they always change together.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(API_KEY_DATA, Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .putString(API_KEY_IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .apply()
    }

    fun getApiKey(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        val encodedData = prefs.getString(API_KEY_DATA, null) ?: return null
        val encodedIv = prefs.getString(API_KEY_IV, null) ?: return null

        // runCatching turns any failure into null instead of throwing, including bad Base64, a
        // replaced keystore key or a failed GCM tag check.
        return runCatching {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateSecretKey(),
                GCMParameterSpec(128, Base64.decode(encodedIv, Base64.NO_WRAP))
            )

            val decrypted = cipher.doFinal(
                Base64.decode(encodedData, Base64.NO_WRAP)
            )

            decrypted.toString(Charsets.UTF_8)
        }.getOrNull()
    }

    /**
     * Only the stored pair is removed; the keystore key remains and a later saveApiKey reuses it.
     */
    fun deleteApiKey(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(API_KEY_DATA)
            .remove(API_KEY_IV)
            .apply()
    }

    fun load(context: Context): AiSettings {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Arguments are positional, so their order must follow the AiSettings constructor;
        // swapping two same-typed fields would compile but mix them up. Absent entries fall back
        // to the defaults given here, and the elvis operators only satisfy the nullable return
        // type of getString.
        return AiSettings(
            prefs.getBoolean(AI_ENABLED, false),
            prefs.getString(BUSINESS_INSTRUCTIONS, "") ?: "",
            prefs.getBoolean(MENU_ASSISTANT_ENABLED, false),
            prefs.getString("provider", "DeepSeek") ?: "",
            prefs.getString("model", "deepseek-chat") ?: "",
            prefs.getString("website_url", "") ?: "",
            prefs.getInt("history_limit", 10),
            prefs.getInt("max_tokens", 500),
            prefs.getFloat("temperature", 0.7f),
            prefs.getString("system_prompt", "") ?: "",
            prefs.getString("personality", "Amable, profesional y clara") ?: "",
            prefs.getString("behavior", "No inventar información y ofrecer ayuda humana cuando sea necesario") ?: ""
        )
    }

    fun save(context: Context, settings: AiSettings) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(AI_ENABLED, settings.enabled)
            .putString(BUSINESS_INSTRUCTIONS, settings.businessInstructions)
            .putBoolean(MENU_ASSISTANT_ENABLED, settings.menuAssistantEnabled)
            .putString("provider", settings.provider)
            .putString("model", settings.model)
            .putString("website_url", settings.websiteUrl)
            .putInt("history_limit", settings.historyLimit.coerceIn(0, 50))
            .putInt("max_tokens", settings.maxTokens.coerceIn(50, 4000))
            .putFloat("temperature", settings.temperature.coerceIn(0f, 2f))
            .putString("system_prompt", settings.systemPrompt)
            .putString("personality", settings.personality)
            .putString("behavior", settings.behavior)
            .apply()
    }

    private fun getOrCreateSecretKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply {
            // load(null) initialises the Android keystore and must run before getKey.
            load(null)
        }

        // as? gives null when the alias is unused or holds a non-secret entry, and a new key is
        // generated in that case.
        val existingKey = keyStore.getKey(KEY_ALIAS, null) as? SecretKey
        if (existingKey != null) return existingKey

        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        )

        val parameterSpec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or
                    KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()

        keyGenerator.init(parameterSpec)
        // generateKey also stores the key under KEY_ALIAS, so later calls return it from the
        // keystore.
        return keyGenerator.generateKey()
    }
}
