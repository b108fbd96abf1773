/*
 * Builds and restores a password-protected backup of the app's shared preferences. create reads
 * every XML file in the shared_prefs directory, writes each entry as a JSON wrapper with a type
 * tag, and adds the decrypted AI key as a separate field. It then encrypts the JSON with an
 * AES-GCM key derived from the password through PBKDF2. The output is a four-byte header, a
 * 16-byte salt, a 12-byte IV and then the ciphertext. decrypt splits the input at those offsets.
 * restore clears and rewrites each preference file named in the backup, then re-encrypts the key
 * through AiSettingsStorage with this device's keystore key.
 */
package com.velbelio.autoreply

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object AppBackupManager {
    /**
     * decrypt checks this header to reject files that encrypt did not produce.
     */
    private val magic = byteArrayOf(0x41, 0x52, 0x42, 0x31)   // ARB1

    fun create(context: Context, password: String): ByteArray {
        // Only create checks this minimum length; restore accepts any password.
        require(password.length >= 4) { "La contraseña debe tener al menos 4 caracteres." }

        val root = JSONObject()
            .put("version", 1)
            .put("createdAt", System.currentTimeMillis())

        val preferences = JSONObject()
        // Preference names are found by listing this directory, so every XML preferences file here
        // is exported, including files written by libraries.
        val prefsDir = File(context.applicationInfo.dataDir, "shared_prefs")

        // listFiles returns null when the directory is missing, and orEmpty then gives a backup
        // with no preference files.
        prefsDir.listFiles { file -> file.extension == "xml" }.orEmpty().forEach { file ->
            val name = file.nameWithoutExtension
            val prefObject = JSONObject()

            context.getSharedPreferences(name, Context.MODE_PRIVATE).all.forEach { (key, value) ->
                // La clave externa se exporta como dato aparte. Las claves internas de Android Keystore no se incluyen.
                if (name == "ai_settings" && key in setOf("api_key_data", "api_key_iv")) return@forEach
                // Any value type not listed is dropped silently, and only the String elements of a
                // set are kept. Floats are written as doubles, and restore narrows them back to
                // Float.
                when (value) {
                    is String -> prefObject.put(key, JSONObject().put("t", "s").put("v", value))
                    is Boolean -> prefObject.put(key, JSONObject().put("t", "b").put("v", value))
                    is Int -> prefObject.put(key, JSONObject().put("t", "i").put("v", value))
                    is Long -> prefObject.put(key, JSONObject().put("t", "l").put("v", value))
                    is Float -> prefObject.put(key, JSONObject().put("t", "f").put("v", value.toDouble()))
                    is Set<*> -> prefObject.put(key, JSONObject()
                        .put("t", "ss")
                        .put("v", JSONArray(value.filterIsInstance<String>())))
                }
            }

            preferences.put(name, prefObject)
        }

        root.put("preferences", preferences)
        // The key is exported in plain form because its keystore ciphertext cannot be decrypted on
        // another device; the field is left out when no key is stored or decryption fails.
        AiSettingsStorage.getApiKey(context)?.let { root.put("portableAiKey", it) }

        return encrypt(root.toString().toByteArray(Charsets.UTF_8), password)
    }

    fun restore(context: Context, bytes: ByteArray, password: String): Int {
        // decrypt throws IllegalArgumentException for a bad header or a failed tag check;
        // malformed JSON throws JSONException.
        val root = JSONObject(decrypt(bytes, password).toString(Charsets.UTF_8))
        // optInt gives 0 when "version" is missing, so a backup without a version is rejected.
        require(root.optInt("version") == 1) { "Formato de copia no compatible." }

        var restored = 0
        val preferences = root.getJSONObject("preferences")
        preferences.keys().forEach { name ->
            val prefObject = preferences.getJSONObject(name)
            // The editor applies clear before the puts at commit, so each file ends up with
            // exactly the backed-up entries. Preference files absent from the backup stay
            // untouched. For ai_settings this also removes the stored key pair, which the export
            // left out.
            val editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear()

            prefObject.keys().forEach { key ->
                val wrapper = prefObject.getJSONObject(key)
                // An unknown tag writes nothing but is still counted below; for example, files
                // with 2, 0 and 5 entries plus a key return 8.
                when (wrapper.getString("t")) {
                    "s" -> editor.putString(key, wrapper.getString("v"))
                    "b" -> editor.putBoolean(key, wrapper.getBoolean("v"))
                    "i" -> editor.putInt(key, wrapper.getInt("v"))
                    "l" -> editor.putLong(key, wrapper.getLong("v"))
                    "f" -> editor.putFloat(key, wrapper.getDouble("v").toFloat())
                    "ss" -> {
                        val array = wrapper.getJSONArray("v")
                        editor.putStringSet(key, HashSet<String>().apply {
                            for (i in 0 until array.length()) add(array.getString(i))
                        })
                    }
                }
                restored++
            }
            // commit writes synchronously, so the values are on disk before the key is saved and
            // the count is returned.
            editor.commit()
        }

        // optString gives "" when the field is missing, and blank values are skipped; without this
        // field the key pair cleared above stays absent.
        root.optString("portableAiKey").takeIf { it.isNotBlank() }?.let {
            AiSettingsStorage.saveApiKey(context, it)
            restored++
        }

        return restored
    }

    private fun encrypt(data: ByteArray, password: String): ByteArray {
        val random = SecureRandom()
        // A random salt and IV for each backup make the output different every time, even with the
        // same password and data.
        val salt = ByteArray(16).also(random::nextBytes)
        val iv = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(password, salt), GCMParameterSpec(128, iv))
        // Byte layout: 0–3 header, 4–19 salt, 20–31 IV, then the ciphertext with its 16-byte tag,
        // which decrypt reads back at the same offsets.
        return magic + salt + iv + cipher.doFinal(data)
    }

    private fun decrypt(data: ByteArray, password: String): ByteArray {
        // More than 32 bytes means at least one byte follows the header, salt and IV.
        require(data.size > 32 && data.copyOfRange(0, 4).contentEquals(magic)) { "El archivo no es una copia válida." }
        val salt = data.copyOfRange(4, 20)
        val iv = data.copyOfRange(20, 32)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(password, salt), GCMParameterSpec(128, iv))
        return try {
            cipher.doFinal(data.copyOfRange(32, data.size))
        } catch (e: Exception) {
            // A wrong password and corrupted bytes both fail the tag check, so they produce the
            // same message.
            throw IllegalArgumentException("Contraseña incorrecta o archivo dañado.")
        }
    }

    private fun key(password: String, salt: ByteArray): SecretKeySpec {
        // 120,000 iterations giving 256 bits; changing either value makes existing backups fail to
        // decrypt.
        val spec = PBEKeySpec(password.toCharArray(), salt, 120_000, 256)
        val material = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return SecretKeySpec(material, "AES")
    }
}
