/*
 * Outcome of a quota operation: a success flag, an optional quota and a message.
 */
package com.velbelio.autoreply

data class QuotaOperationResult(
    val success: Boolean,
    val quota: UsageQuota? = null,
    val message: String = ""
)
