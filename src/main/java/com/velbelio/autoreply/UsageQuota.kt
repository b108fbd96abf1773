/*
 * Derives access state from a plan name, a trial window and an optional Pro end time. Each check
 * reads the clock again, so the results change as time passes. Access is granted by super-admin,
 * Pro or an active trial, and the status label uses that same order.
 */
package com.velbelio.autoreply

import kotlin.math.ceil

data class UsageQuota(
    val plan: String = "FREE",
    val trialStartedAtMillis: Long = 0L,
    val trialEndsAtMillis: Long = 0L,
    val proEndsAtMillis: Long? = null,
    val isSuperAdmin: Boolean = false
) {
    val isTrialActive: Boolean
        get() = trialEndsAtMillis > System.currentTimeMillis()

    val isPro: Boolean
        get() = plan == "PRO" && (proEndsAtMillis == null || proEndsAtMillis > System.currentTimeMillis())

    val hasAccess: Boolean
        get() = isSuperAdmin || isPro || isTrialActive

    val trialDaysRemaining: Int
        get() = if (!isTrialActive) {
            0
        } else {
            // Partial days round up, so 1.2 days left shows 2. The floor of 1 covers the clock
            // passing the end between the two time reads.
            ceil((trialEndsAtMillis - System.currentTimeMillis()) / DAY_MILLIS.toDouble())
                .toInt()
                .coerceAtLeast(1)
        }

    val statusLabel: String
        get() = when {
            isSuperAdmin -> "Superadministrador"
            isPro -> if (proEndsAtMillis == null) "Plan Pro" else "Plan Pro temporal"
            isTrialActive -> "Prueba gratuita"
            else -> "Prueba finalizada"
        }

    companion object {
        private const val DAY_MILLIS = 24L * 60L * 60L * 1000L
    }
}
