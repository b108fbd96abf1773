/*
 * Holds the fixed list of supported messaging apps and an on/off flag for each one in shared
 * preferences, keyed by the app's name. enabledPackages joins the two to give the package names of
 * enabled apps, and uses each app's default when no flag is stored.
 */
package com.velbelio.autoreply

import android.content.Context

object AppSelectionStorage {

    private const val PREFS = "selected_messaging_apps"

    val availableApps = listOf(
        MessagingApp(
            "WhatsApp",
            setOf("com.whatsapp"),
            true
        ),
        MessagingApp(
            "WhatsApp Business",
            setOf("com.whatsapp.w4b"),
            true
        ),
        MessagingApp(
            "Telegram",
            setOf("org.telegram.messenger", "org.telegram.messenger.web")
        ),
        MessagingApp(
            "Messenger",
            setOf("com.facebook.orca")
        ),
        MessagingApp(
            "Instagram",
            setOf("com.instagram.android")
        ),
        MessagingApp(
            "Mensajes SMS",
            setOf(
                "com.google.android.apps.messaging",
                "com.samsung.android.messaging"
            )
        )
    )

    /**
     * The app's name is the preference key, so renaming a list entry sends its stored choice back
     * to the default.
     */
    fun isEnabled(context: Context, app: MessagingApp): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(app.name, app.defaultEnabled)
    }

    fun setEnabled(
        context: Context,
        app: MessagingApp,
        enabled: Boolean
    ) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(app.name, enabled)
            .apply()
    }

    /**
     * For example, with only Telegram enabled this returns both of its package names.
     */
    fun enabledPackages(context: Context): Set<String> {
        return availableApps
            .filter { isEnabled(context, it) }
            .flatMap { it.packages }
            .toSet()
    }
}
