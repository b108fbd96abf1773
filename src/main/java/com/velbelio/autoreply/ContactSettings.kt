/*
 * Holds the contact filter chosen by the user: mode, raw name list, group permission.
 */
package com.velbelio.autoreply

data class ContactSettings(
    val mode: ContactMode = ContactMode.EVERYONE,
    val names: String = "",
    val groupsEnabled: Boolean = false
)
