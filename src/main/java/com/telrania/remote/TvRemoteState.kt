/*
 * Immutable phone-remote status snapshot; defaults describe the off state, with empty strings and
 * zero expiry.
 */
package com.telrania.remote

data class TvRemoteState(
    val enabled: Boolean = false,
    val message: String = "Phone remote is off",
    val address: String = "",
    val fingerprint: String = "",
    val code: String = "",
    val expiresAt: Long = 0L,
    val pendingPhone: String = "",
    val pairedPhone: String = ""
)
