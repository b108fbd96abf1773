package com.velbelio.autoreply

/**
 * Bundles an admin account's identity and profile details with its UsageQuota access.
 */
data class AdminUser(
    val uid: String,
    val name: String,
    val email: String,
    val photoUrl: String,
    val access: UsageQuota
)
